/*
 * Pairs a message-key grant with a Base64URL-encoded public key.
 */
package de.alralio.application.privatemessaging.keys

data class UserMessageKeyGrantForDevice(
    val grant: UserMessageKeyGrant,
    val publicKeyBase64Url: String,
)
