/*
 * Holds an encrypted body: version, base64url nonce and ciphertext.
 */
package de.alralio.domain.messaging

data class EncryptedMessageBody(
    val version: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
)
