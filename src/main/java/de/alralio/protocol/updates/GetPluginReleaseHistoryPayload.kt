package de.alralio.protocol.updates

import kotlinx.serialization.Serializable

/**
 * Request for the plugin release history.
 *
 * @property cursor Pagination cursor.  Null requests the first page.
 */
@Serializable
data class GetPluginReleaseHistoryPayload(
    val cursor: String? = null,
)
