/*
 * Serializable encrypted message: base64url body nonce and ciphertext, a version string, and the
 * wrapped message key.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedPrivateMessagePayload(
    val version: String,
    val bodyNonceBase64Url: String,
    val bodyCiphertextBase64Url: String,
    val keyWrap: MessageKeyWrapPayload,
)
