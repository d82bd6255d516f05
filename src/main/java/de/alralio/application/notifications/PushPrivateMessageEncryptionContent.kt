/*
 * Holds an encrypted message body: version, base64url nonce and ciphertext, plus the wrapped key.
 */
package de.alralio.application.notifications

data class PushPrivateMessageEncryptionContent(
    val version: String,
    val bodyNonceBase64Url: String,
    val bodyCiphertextBase64Url: String,
    val keyWrap: PushMessageKeyWrapContent,
)
