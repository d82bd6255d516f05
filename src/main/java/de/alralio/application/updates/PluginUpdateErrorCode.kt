/*
 * Enumerates the reasons an update status can report an error, covering checks, downloads, release
 * signatures and restarts.
 */
package de.alralio.application.updates

enum class PluginUpdateErrorCode {
    BETA_UNAVAILABLE,
    CENTRAL_UNAVAILABLE,
    DOWNLOAD_FAILED,
    INCOMPATIBLE_PROTOCOL_VERSION,
    INVALID_RELEASE_SIGNATURE,
    NO_UPDATE_AVAILABLE,
    NO_UPDATE_READY,
    RELEASE_SIGNATURE_KEY_NOT_CONFIGURED,
    RESTART_NOT_CONFIGURED,
    UPDATE_CHECK_FAILED
}
