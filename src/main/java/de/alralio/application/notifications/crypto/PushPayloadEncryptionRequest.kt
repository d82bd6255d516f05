/*
 * Bundles one payload's plaintext with its recipient, notification and key identifiers, and
 * rejects malformed values at construction.
 */
package de.alralio.application.notifications.crypto

/**
 * Input for encrypting one notification payload for a recipient key.
 */
data class PushPayloadEncryptionRequest(
    val installationId: String,
    val recipientId: String,
    val notificationId: String,
    val expiresAtEpochMillis: Long,
    val recipientKeyId: Long,
    val recipientPublicKeyBase64Url: String,
    val plaintext: ByteArray
) {
    /**
     * Each require throws IllegalArgumentException, so an invalid request is never built;
     * plaintext itself is unchecked and may be empty.
     */
    init {
        require(installationId.isNotBlank()) { "The installation ID must not be blank." }
        require(recipientId.isNotBlank()) { "The recipient ID must not be blank." }
        require(notificationId.isNotBlank()) { "The notification ID must not be blank." }
        // Only the sign is checked; a positive expiry already in the past still passes.
        require(expiresAtEpochMillis > 0) { "The notification expiry must be positive." }
        require(recipientKeyId > 0) { "The recipient key ID must be positive." }
        require(recipientPublicKeyBase64Url.isNotBlank()) { "The recipient encryption key must not be blank." }
    }
}
