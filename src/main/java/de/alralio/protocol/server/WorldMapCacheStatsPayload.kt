/*
 * Serializable per-world counts of map cache chunks and pending work; progress defaults to null
 * when not supplied.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapCacheStatsPayload(
    val world: String,
    val storedChunks: Int,
    val memoryChunks: Int,
    val pendingCaptures: Int,
    val pendingUpdates: Int,
    val progress: MapRenderProgressPayload? = null
)
