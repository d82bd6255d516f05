/*
 * Holds one end-to-end encrypted push message as Base64Url text fields for kotlinx.serialization,
 * and refuses to exist with an unsupported version, a non-positive key ID or any blank part.
 */
package de.alralio.pushprotocol

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedPushPayload(
    val version: String = "alralio-push-e2e-v1",
    val keyId: Long,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
) {
    /**
     * Every check uses require, so a bad value throws IllegalArgumentException while the object is
     * being constructed.
     */
    init {
        // Only this exact string passes, so the default is the sole valid version.
        require(version == "alralio-push-e2e-v1") {
            "The push encryption version is unsupported."
        }
        require(keyId > 0) { "The push encryption key ID must be positive." }
        require(!ephemeralPublicKeyBase64Url.isBlank()) {
            "The ephemeral push public key must not be blank."
        }
        require(nonceBase64Url.isNotBlank()) { "The push encryption nonce must not be blank." }
        require(ciphertextBase64Url.isNotBlank()) {
            "The encrypted push ciphertext must not be blank."
        }
    }
}
