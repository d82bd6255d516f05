/*
 * Holds one published plugin release: version, commit, notes and release time.
 */
package de.alralio.application.updates

data class PluginReleaseHistoryEntry(
    val version: String,
    val commitHash: String,
    val releaseNotesMarkdown: String,
    val releasedAtEpochMillis: Long
)
