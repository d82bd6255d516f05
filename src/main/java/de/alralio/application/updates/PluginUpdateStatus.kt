/*
 * Snapshot of installed and available versions plus download progress; only the installed version
 * and commit are required, and every other field defaults to null, zero, IDLE or false.
 */
package de.alralio.application.updates

data class PluginUpdateStatus(
    val installedVersion: String,
    val installedCommitHash: String?,
    val availableVersion: String? = null,
    val availableCommitHash: String? = null,
    val availableReleasedAtEpochMillis: Long? = null,
    val releaseNotesMarkdown: String? = null,
    val downloadState: PluginUpdateDownloadState = PluginUpdateDownloadState.IDLE,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
    val restartRequired: Boolean = false,
    val restartAvailable: Boolean = false,
    val lastCheckedAtEpochMillis: Long? = null,
    val errorCode: PluginUpdateErrorCode? = null
)
