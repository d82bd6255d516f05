/*
 * Maps a player name, or a stored user id, to Bukkit player data for ban commands, using online
 * players first.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.domain.player.UserId
import java.util.UUID
import org.bukkit.Bukkit

internal fun resolveBanTarget(name: String): BanTarget? {
    // Prefer an exact online match; otherwise accept only a single unambiguous offline match.
    Bukkit.getPlayerExact(name)?.let { return BanTarget(UserId(it.uniqueId.toString()), it.name) }
    // The name match ignores case, and distinctBy merges duplicate records of one UUID; two
    // different UUIDs with the same name give null.
    return Bukkit.getOfflinePlayers().asSequence()
        .filter { it.name.equals(name, ignoreCase = true) }
        .map { BanTarget(UserId(it.uniqueId.toString()), it.name!!) }
        .distinctBy(BanTarget::userId)
        .toList()
        .singleOrNull()
}

internal fun bannedPlayerName(userId: UserId): String? =
    runCatching { UUID.fromString(userId.value) }.getOrNull()?.let { Bukkit.getOfflinePlayer(it).name }
