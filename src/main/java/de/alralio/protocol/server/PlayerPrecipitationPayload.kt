/*
 * Precipitation states encoded by their SerialName strings, so RAIN serializes as lowercase rain.
 */
package de.alralio.protocol.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerPrecipitationPayload {
    @SerialName("none")
    NONE,

    @SerialName("rain")
    RAIN,

    @SerialName("snow")
    SNOW,
}
