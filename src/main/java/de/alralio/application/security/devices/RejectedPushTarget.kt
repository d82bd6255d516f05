/*
 * Immutable value pairing a device id with a token fingerprint string, compared by both fields.
 */
package de.alralio.application.security.devices

data class RejectedPushTarget(
    val deviceId: String,
    val tokenSha256Base64Url: String,
)
