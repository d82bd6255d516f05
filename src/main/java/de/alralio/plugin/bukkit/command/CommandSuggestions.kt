/*
 * Works out which subcommand names a sender may be offered. current() gathers one snapshot of
 * readiness, permissions, online players, devices, bans and recipients, and names() derives the
 * set from that snapshot alone. "status" and "version" are always present; every other name
 * depends on the flags.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.AlraLioBukkitPermission
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

internal data class CommandSuggestions(
    val ready: Boolean,
    val playerId: String?,
    val canPair: Boolean,
    val admin: Boolean,
    val canNotify: Boolean,
    val onlinePlayerIds: Set<String>,
    val pendingApprovalPlayerIds: Set<String>,
    val hasOwnActiveDevices: Boolean,
    val hasMessageRecipients: Boolean,
    val hasNotificationRecipients: Boolean,
    val banned: Boolean = false,
    val hasActiveBans: Boolean = false,
) {
    fun names(): Set<String> = buildSet {
        add("status")
        add("version")
        // Until the runtime is ready, the set holds only status and version.
        if (!ready) return@buildSet
        // A console admin (playerId null) gets pair only while some player is online; a banned
        // non-admin gets no pair even with the permission.
        if (canPair && (admin || !banned) && (playerId != null || (admin && onlinePlayerIds.isNotEmpty()))) add("pair")
        // Admins see approve/deny when any online player has a pending device; others only when
        // their own id is pending.
        val hasPendingApproval = if (admin) onlinePlayerIds.any { it in pendingApprovalPlayerIds } else playerId != null && playerId in pendingApprovalPlayerIds
        if (hasPendingApproval) {
            add("approve")
            add("deny")
        }
        if (admin) {
            add("host")
            if (onlinePlayerIds.isNotEmpty()) add("role")
            add("ban")
            if (hasActiveBans) add("unban")
        }
        // Revoke, msg, block and unblock need a player sender; notify needs no player, only
        // permission and recipients.
        if (playerId != null && hasOwnActiveDevices) add("revoke")
        add("linked")
        if (playerId != null && hasMessageRecipients) add("msg")
        if (playerId != null) {
            add("block")
            add("unblock")
        }
        if (canNotify && hasNotificationRecipients) add("notify")
    }

    companion object {
        /**
         * Each call queries the runtime and Bukkit afresh, so suggestions reflect state at
         * completion time.
         */
        fun current(runtime: AlraLioBukkitRuntime, sender: CommandSender): CommandSuggestions {
            val devices = runtime.pairedDevices()
            val directory = LinkedPlayerDirectory(runtime)
            val ready = runtime.isReady()
            val playerId = (sender as? Player)?.uniqueId?.toString()
            return CommandSuggestions(
                ready = ready,
                playerId = playerId,
                canPair = runtime.hasPermission(sender, AlraLioBukkitPermission.PAIR),
                admin = runtime.isAdmin(sender),
                canNotify = runtime.hasPermission(sender, AlraLioBukkitPermission.NOTIFY),
                onlinePlayerIds = Bukkit.getOnlinePlayers().map { it.uniqueId.toString() }.toSet(),
                pendingApprovalPlayerIds = devices.filter { it.approvedAt == null && it.revokedAt == null }.map { it.userId.value }.toSet(),
                hasOwnActiveDevices = sender is Player && ownActiveDeviceIds(devices, sender.uniqueId.toString()).isNotEmpty(),
                hasMessageRecipients = directory.messageRecipients().isNotEmpty(),
                hasNotificationRecipients = directory.notificationRecipients().isNotEmpty(),
                banned = sender is Player && runtime.isBanned(UserId(sender.uniqueId.toString())),
                hasActiveBans = runtime.bannedUserIds().isNotEmpty(),
            )
        }
    }
}
