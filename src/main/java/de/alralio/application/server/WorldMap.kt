/*
 * Carries the fixed parameters of one world's map, with the maximum zoom defaulting to 3.
 */
package de.alralio.application.server

import java.util.UUID

data class WorldMap(
    val name: String,
    val id: UUID,
    val radius: Int,
    val spawnX: Int,
    val spawnZ: Int,
    val maxZoom: Int = 3,
)
