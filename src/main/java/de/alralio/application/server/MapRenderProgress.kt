package de.alralio.application.server

/** Progress of the background map render. */
data class MapRenderProgress(
    val totalChunks: Int,
    val cachedChunks: Int,
    val outdatedChunks: Int,
    val state: String,
    val chunksPerMinute: Double?,
    val etaSeconds: Long?,
)
