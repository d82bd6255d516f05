/*
 * Bundles a message with its encrypted body and key wrap.
 */
package de.alralio.domain.messaging

public data class PrivateMessageForDevice(
    val message: PrivateMessage,
    val body: EncryptedMessageBody,
    val keyWrap: MessageKeyWrap,
)
