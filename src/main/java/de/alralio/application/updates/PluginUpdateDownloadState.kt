/*
 * Lists the stages an update download reports, including restart readiness and failure.
 */
package de.alralio.application.updates

enum class PluginUpdateDownloadState {
    IDLE,
    AVAILABLE,
    DOWNLOADING,
    READY_TO_RESTART,
    FAILED
}
