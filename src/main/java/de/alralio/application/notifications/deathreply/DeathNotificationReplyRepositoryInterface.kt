/*
 * Storage contract for death notification replies, keyed by event and user: it records the
 * recipients of an event, reads and completes each recipient's delivery outcome, and looks up or
 * stores that recipient's answer, with nullable reads and answer results.
 */
package de.alralio.application.notifications.deathreply

import de.alralio.domain.player.UserId

interface DeathNotificationReplyRepositoryInterface {
    suspend fun recordRecipients(
        eventId: String,
        recipientIds: Set<UserId>,
    )

    suspend fun deliveryOutcome(
        eventId: String,
        userId: UserId,
    ): String?

    suspend fun completeDelivery(
        eventId: String,
        userId: UserId,
        delivered: Boolean,
    )

    suspend fun existingAnswer(
        eventId: String,
        userId: UserId,
    ): String?

    suspend fun answer(
        eventId: String,
        userId: UserId,
        answer: String,
    ): DeathNotificationReplyResult?
}
