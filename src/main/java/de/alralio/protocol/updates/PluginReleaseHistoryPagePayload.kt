/*
 * Holds one serializable page of release history entries; nextCursor defaults to null when the
 * encoded data omits it.
 */
package de.alralio.protocol.updates

import kotlinx.serialization.Serializable

@Serializable
data class PluginReleaseHistoryPagePayload(
    val releases: List<PluginReleaseHistoryEntryPayload>,
    val nextCursor: String? = null
)
