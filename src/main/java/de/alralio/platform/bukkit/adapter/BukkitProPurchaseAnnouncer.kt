/*
 * Shows Pro purchase announcements in game. A new purchase is shown at once to every online player
 * whom recipientRoles accepts; a player who joins later gets the ones they missed. Texts come from
 * the platform_messages bundle in each recipient's locale, and all Bukkit lookups and sends run on
 * the server thread through the bridge.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.localization.LocalizedMessageCatalog
import de.alralio.application.subscriptions.ProPurchaseAnnouncement
import de.alralio.application.subscriptions.ProPurchaseAnnouncerInterface
import de.alralio.application.subscriptions.ProSubscriptionTerm
import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.message.MinecraftMessageStyle
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import java.util.UUID

class BukkitProPurchaseAnnouncer(
    private val bridge: BukkitGamePlatformBridge,
    private val recipientRoles: (UserId) -> Boolean,
) : ProPurchaseAnnouncerInterface {
    private val messages = LocalizedMessageCatalog(
        resourcePrefix = "i18n/platform_messages",
        classLoader = this::class.java.classLoader,
    )

    /** Returns the ids of the online players who were shown the announcement. */
    override suspend fun announceToOnlineRecipients(announcement: ProPurchaseAnnouncement): Collection<UserId> =
        bridge.onServerThread {
            Bukkit.getOnlinePlayers().mapNotNull { player ->
                val userId = UserId(player.uniqueId.toString())
                if (!recipientRoles(userId)) return@mapNotNull null
                show(player, announcement)
                userId
            }
        }

    /**
     * Shows [missed] to the player if they are online and a recipient, and returns the
     * announcements that were shown; nothing is returned for anyone else.
     */
    suspend fun showMissed(playerId: UserId, missed: List<ProPurchaseAnnouncement>): List<ProPurchaseAnnouncement> {
        if (missed.isEmpty()) return emptyList()
        val id = runCatching { UUID.fromString(playerId.value) }.getOrNull() ?: return emptyList()
        return bridge.onServerThread {
            val player = Bukkit.getPlayer(id)
            if (player == null || !recipientRoles(playerId)) return@onServerThread emptyList()
            // Oldest first, so the chat reads in the order the purchases were made.
            missed.sortedBy(ProPurchaseAnnouncement::createdAtEpochMillis).onEach { show(player, it) }
        }
    }

    private fun show(player: Player, announcement: ProPurchaseAnnouncement) {
        val key = when (announcement.term) {
            ProSubscriptionTerm.MONTH -> "pro.purchase.month"
            ProSubscriptionTerm.YEAR -> "pro.purchase.year"
            null -> "pro.purchase.other"
        }
        player.sendMessage(
            MinecraftMessageStyle.system(
                prefix = messages.text(player.locale, "format.pro"),
                kind = MinecraftMessageStyle.Kind.SUCCESS,
                message = messages.text(player.locale, key, announcement.playerName),
                emphasized = listOf(announcement.playerName),
            ),
        )
    }
}
