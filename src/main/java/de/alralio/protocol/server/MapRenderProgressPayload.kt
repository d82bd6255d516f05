/*
 * Serializable snapshot of map render progress; the rate and ETA fields are nullable.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class MapRenderProgressPayload(
    val totalChunks: Int,
    val cachedChunks: Int,
    val outdatedChunks: Int,
    val state: String,
    val chunksPerMinute: Double?,
    val etaSeconds: Long?
)
