/*
 * Declares the Bukkit-side operations the adapter depends on: chat broadcast, player listings,
 * private message delivery and echo. It also declares a suspending hook that runs a block and
 * returns its value.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.privatemessaging.PrivateChatDeliveryResult
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.PlayerName
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.domain.player.UserId

interface BukkitBridgeInterface {
    fun broadcastChat(senderName: String, message: String)
    fun onlinePlayers(): List<PlayerSnapshot>
    /**
     * The default derives names from the snapshots, keeping each player's id and username.
     */
    fun onlinePlayerNames(): List<PlayerName> = onlinePlayers().map { PlayerName(it.id, it.username) }
    fun knownPlayers(): List<KnownPlayer>
    fun sendPrivateChatToUser(senderName: String, recipientUserId: UserId, message: String): PrivateChatDeliveryResult
    fun echoSentPrivateChat(senderUserId: UserId, recipientName: String, message: String)
    suspend fun <T> onServerThread(action: () -> T): T
}
