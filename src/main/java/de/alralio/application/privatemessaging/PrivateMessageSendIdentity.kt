/*
 * Identifies one send by sender user, device and client message id.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.player.UserId

data class PrivateMessageSendIdentity(
    val senderUserId: UserId,
    val senderDeviceId: String,
    val clientMessageId: String,
)
