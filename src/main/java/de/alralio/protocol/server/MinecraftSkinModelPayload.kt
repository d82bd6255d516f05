/*
 * Lists skin model variants; SerialName makes them encode as lowercase "classic" and "slim".
 */
package de.alralio.protocol.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MinecraftSkinModelPayload {
    @SerialName("classic")
    CLASSIC,

    @SerialName("slim")
    SLIM
}
