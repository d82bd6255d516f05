/*
 * Summarises a conversation with one peer and its latest message.
 */
package de.alralio.domain.messaging

import de.alralio.domain.player.UserId

/**
 * A null latestMessage needs explicit activityAt and activityId, since the defaults throw
 * IllegalArgumentException.
 */
public data class PrivateConversation(
    val peerUserId: UserId,
    val peerUsername: String,
    val latestMessage: PrivateMessageForDevice?,
    val activityAt: Long = requireNotNull(latestMessage).message.sentAtEpochMillis,
    val activityId: String = requireNotNull(latestMessage).message.id,
)
