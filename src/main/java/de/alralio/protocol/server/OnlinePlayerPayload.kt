/*
 * Describes one online player's id, name, skin, world and weather state as a kotlinx.serialization
 * data class.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

/**
 * Only playerId and playerName are required when decoding; missing fields take null, false or
 * PlayerPrecipitationPayload.NONE.
 */
@Serializable
data class OnlinePlayerPayload(
    val playerId: String,
    val playerName: String,
    val onlineSinceEpochMillis: Long? = null,
    val skinIdentifier: String? = null,
    val skinModel: MinecraftSkinModelPayload? = null,
    val worldName: String? = null,
    val isSleeping: Boolean = false,
    val precipitation: PlayerPrecipitationPayload = PlayerPrecipitationPayload.NONE,
    val isThundering: Boolean = false,
    val isUnderground: Boolean = false,
)
