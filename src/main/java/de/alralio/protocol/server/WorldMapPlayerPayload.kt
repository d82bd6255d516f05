/*
 * Serializable snapshot of one player's map position, integer yaw and sleeping state.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapPlayerPayload(
    val playerId: String,
    val x: Double,
    val z: Double,
    val yaw: Int,
    val sleeping: Boolean,
)
