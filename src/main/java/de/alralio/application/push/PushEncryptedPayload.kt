/*
 * Immutable record of an encrypted push body: version, key id, ephemeral key, nonce, ciphertext.
 */
package de.alralio.application.push

data class PushEncryptedPayload(
    val version: String,
    val keyId: Long,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String
)
