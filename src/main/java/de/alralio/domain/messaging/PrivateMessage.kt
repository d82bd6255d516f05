/*
 * Records who sent a private message to whom and when, with origin and clientMessageId defaulting
 * to null.
 */
package de.alralio.domain.messaging

import de.alralio.domain.player.UserId

public data class PrivateMessage(
    val id: String,
    val senderUserId: UserId,
    val recipientUserId: UserId,
    val sentAtEpochMillis: Long,
    val origin: ChatMessageOrigin? = null,
    val clientMessageId: String? = null,
)
