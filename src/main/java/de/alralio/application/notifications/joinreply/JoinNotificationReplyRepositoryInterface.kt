/*
 * Storage contract for join notification replies, matching the death reply one: it records
 * recipients per event, then per recipient tracks the delivery outcome and the answer, with
 * nullable reads and answer results.
 */
package de.alralio.application.notifications.joinreply

import de.alralio.domain.player.UserId

interface JoinNotificationReplyRepositoryInterface {
    suspend fun recordRecipients(eventId: String, recipientIds: Set<UserId>)

    suspend fun deliveryOutcome(eventId: String, userId: UserId): String?

    suspend fun completeDelivery(eventId: String, userId: UserId, delivered: Boolean)

    suspend fun existingAnswer(eventId: String, userId: UserId): String?

    suspend fun answer(
        eventId: String,
        userId: UserId,
        answer: String,
    ): JoinNotificationReplyResult?
}
