/*
 * Reports a world's map cache counts, covering stored, in-memory and pending items, plus optional
 * render progress.
 */
package de.alralio.application.server

data class WorldMapCacheStats(
    val world: String,
    val storedChunks: Int,
    val memoryChunks: Int,
    val pendingCaptures: Int,
    val pendingUpdates: Int,
    val progress: MapRenderProgress? = null,
)
