/*
 * Links a key target to a base64url ephemeral public key, nonce and ciphertext.
 */
package de.alralio.domain.messaging

data class MessageKeyWrap(
    val target: MessageKeyTarget,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
)
