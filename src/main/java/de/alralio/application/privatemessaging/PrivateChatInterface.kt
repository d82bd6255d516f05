/*
 * Sends a private chat from a sender name to a recipient id and reports the delivery result, and
 * separately echoes a sent chat to the sender's user id with the recipient's name.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.player.UserId

interface PrivateChatInterface {
    suspend fun sendPrivateChatToUser(
        senderName: String,
        recipientUserId: UserId,
        message: String,
    ): PrivateChatDeliveryResult

    suspend fun echoSentPrivateChat(
        senderUserId: UserId,
        recipientName: String,
        message: String,
    )
}
