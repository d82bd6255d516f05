/*
 * Serializable weather record; condition and temperature default to null when absent from input.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapWeatherPayload(
    val condition: String? = null,
    val temperature: Double? = null
)
