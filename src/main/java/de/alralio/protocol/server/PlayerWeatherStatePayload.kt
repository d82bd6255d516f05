/*
 * Serializable weather snapshot for one player: precipitation details and whether thunder is
 * active.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class PlayerWeatherStatePayload(
    val playerId: String,
    val precipitation: PlayerPrecipitationPayload,
    val isThundering: Boolean,
)
