/*
 * Serializable record of an encrypted message body: version, base64url nonce and ciphertext, and
 * key wrap.
 */
package de.alralio.pushprotocol

import kotlinx.serialization.Serializable

@Serializable
data class PushPrivateMessageEncryptionContent(
    val version: String,
    val bodyNonceBase64Url: String,
    val bodyCiphertextBase64Url: String,
    val keyWrap: PushMessageKeyWrapContent
)
