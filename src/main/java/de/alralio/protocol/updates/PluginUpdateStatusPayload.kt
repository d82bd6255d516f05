/*
 * Holds a plugin's update status as one kotlinx-serializable value: installed build, an optional
 * available release, download progress, restart flags, last check time and error code.
 */
package de.alralio.protocol.updates

import kotlinx.serialization.Serializable

/**
 * When decoding, the nullable fields may be missing and become null, while installedVersion,
 * downloadState, downloadedBytes and both restart flags must be present.
 */
@Serializable
data class PluginUpdateStatusPayload(
    val installedVersion: String,
    val installedCommitHash: String? = null,
    val availableVersion: String? = null,
    val availableCommitHash: String? = null,
    val availableReleasedAtEpochMillis: Long? = null,
    val releaseNotesMarkdown: String? = null,
    val downloadState: String,
    val downloadedBytes: Long,
    val totalBytes: Long? = null,
    val restartRequired: Boolean,
    val restartAvailable: Boolean,
    val lastCheckedAtEpochMillis: Long? = null,
    val errorCode: String? = null
)
