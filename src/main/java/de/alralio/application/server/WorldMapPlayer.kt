/*
 * Holds one player's map position, facing and sleeping state as an immutable value.
 */
package de.alralio.application.server

import java.util.UUID

data class WorldMapPlayer(
    val id: UUID,
    val x: Double,
    val z: Double,
    val yaw: Int,
    val sleeping: Boolean,
)
