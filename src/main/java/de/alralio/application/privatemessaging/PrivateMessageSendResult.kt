/*
 * Outcome of one private message send: the message, an optional sender view, the native delivery
 * result, a persisted flag and both usernames.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.messaging.PrivateMessage
import de.alralio.domain.messaging.PrivateMessageForDevice

data class PrivateMessageSendResult(
    val message: PrivateMessage,
    val senderView: PrivateMessageForDevice?,
    val nativeDelivery: PrivateChatDeliveryResult,
    val persisted: Boolean,
    val recipientUsername: String,
    val senderUsername: String,
)
