/*
 * Serializable point placing a player in a named world, with observation time and optional block
 * height.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class PlayerMapPointPayload(
    val worldName: String,
    val x: Double,
    val z: Double,
    val observedAtEpochMillis: Long,
    val blockY: Int? = null,
)
