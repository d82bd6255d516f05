/*
 * Storage contract for purchase announcements: save each one, list those not yet delivered to a
 * recipient since a given epoch-millisecond time, then mark one delivered to a set of recipients.
 */
package de.alralio.application.subscriptions

import de.alralio.domain.player.UserId

interface ProPurchaseAnnouncementRepositoryInterface {
    suspend fun save(announcement: ProPurchaseAnnouncement)

    suspend fun undelivered(
        recipient: UserId,
        sinceEpochMillis: Long,
    ): List<ProPurchaseAnnouncement>

    suspend fun markDelivered(
        announcementId: String,
        recipients: Collection<UserId>,
    )
}
