/*
 * Shows a notification to each recipient who can be found online, using the localized format, the
 * sender name and the trimmed text, and returns how many players got it.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.message.MinecraftMessageStyle
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * Zeigt Backend-verarbeitete /notify-Hinweise online erreichbarer Empfänger im Minecraft-Chat an.
 */
class NotifyInGameDelivery(
    private val onlinePlayer: (UUID) -> Player? = { Bukkit.getPlayer(it) }
) {
    fun deliver(senderUsername: String, recipientUserIds: Set<UserId>, text: String): Int {
        // Ids that are not valid UUIDs, or that match no online player, are skipped without any
        // error. For example, 3 ids with one malformed and one offline give 1 player.
        val players = recipientUserIds.mapNotNull { recipient ->
            runCatching { UUID.fromString(recipient.value) }.getOrNull()?.let(onlinePlayer)
        }
        players.forEach { player ->
            player.sendMessage(
                MinecraftMessageStyle.chat(
                    MinecraftMessages.text(player, "format.notification"),
                    senderUsername,
                    text.trim()
                )
            )
        }
        return players.size
    }
}
