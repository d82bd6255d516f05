/*
 * Announces Pro purchases: each purchase is saved as an announcement, shown to the recipients who
 * are online and marked delivered to them. A joining player gets the recent announcements missed
 * while offline, and the ones shown to them are then marked delivered.
 */
package de.alralio.application.subscriptions

import de.alralio.domain.player.UserId
import java.time.Clock
import java.util.UUID

/**
 * missedBy only looks back missedWindowMillis (seven days by default), so old announcements are
 * not replayed to players who return after a long absence.
 */
class ProPurchaseAnnouncementService(
    private val repository: ProPurchaseAnnouncementRepositoryInterface,
    private val announcer: ProPurchaseAnnouncerInterface,
    private val clock: Clock = Clock.systemUTC(),
    private val missedWindowMillis: Long = 7 * 24 * 60 * 60 * 1_000L,
) {
    suspend fun announcePurchase(playerName: String, productId: String) {
        val announcement = ProPurchaseAnnouncement(
            id = UUID.randomUUID().toString(),
            playerName = playerName,
            term = ProSubscriptionTerm.fromProductId(productId),
            createdAtEpochMillis = clock.millis(),
        )
        // Saved before announcing, so recipients who are offline find it in missedBy later.
        repository.save(announcement)
        val recipients = announcer.announceToOnlineRecipients(announcement)
        if (recipients.isNotEmpty()) {
            repository.markDelivered(announcement.id, recipients)
        }
    }

    suspend fun missedBy(playerId: UserId): List<ProPurchaseAnnouncement> =
        repository.undelivered(playerId, clock.millis() - missedWindowMillis)

    suspend fun confirmDelivered(playerId: UserId, shown: Collection<ProPurchaseAnnouncement>) {
        shown.forEach { announcement -> repository.markDelivered(announcement.id, listOf(playerId)) }
    }
}
