package de.alralio.protocol.updates

import kotlinx.serialization.Serializable

/**
 * A single release entry in the plugin release history.
 *
 * @property version             Release version.
 * @property commitHash          The commit that was released.
 * @property releaseNotesMarkdown  Release notes in Markdown.
 * @property releasedAtEpochMillis Unix epoch milliseconds of the release.
 */
@Serializable
data class PluginReleaseHistoryEntryPayload(
    val version: String,
    val commitHash: String,
    val releaseNotesMarkdown: String,
    val releasedAtEpochMillis: Long,
)
