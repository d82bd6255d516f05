/*
 * Serializable record describing one world's map: its identifiers, radius, spawn coordinates and
 * maximum zoom.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapPayload(
    val world: String,
    val worldId: String,
    val radius: Int,
    val spawnX: Int,
    val spawnZ: Int,
    val maxZoom: Int,
)
