/*
 * Delivers an announcement to online recipients and returns user IDs, the same type markDelivered
 * accepts.
 */
package de.alralio.application.subscriptions

import de.alralio.domain.player.UserId

interface ProPurchaseAnnouncerInterface {
    suspend fun announceToOnlineRecipients(announcement: ProPurchaseAnnouncement): Collection<UserId>
}
