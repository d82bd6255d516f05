/*
 * Turns paired devices into sorted player names, and turns a typed name back into a player id, for
 * the listing, messaging and tab-completion commands. Devices and Bukkit lookups come in as
 * functions, so each call reads them fresh.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.devices.PairedDevice
import de.alralio.domain.player.UserId
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import java.util.Locale
import java.util.UUID

internal class LinkedPlayerDirectory(
    private val devices: () -> List<PairedDevice>,
    private val onlinePlayerNames: () -> List<String>,
    private val offlinePlayerName: (UUID) -> String?
) {
    constructor(runtime: AlraLioBukkitRuntime) : this(
        runtime::pairedDevices,
        { Bukkit.getOnlinePlayers().map(Player::getName) },
        { Bukkit.getOfflinePlayer(it).name }
    )

    fun names(): List<String> {
        return names(devices())
    }

    /**
     * Only devices that have a push target are kept, before the shared revoked and id filters run.
     */
    fun notificationRecipients(): List<String> {
        return names(devices().filter { it.pushTarget != null })
    }

    /**
     * Skips revoked devices, user ids that do not parse as UUIDs, and players with no known name.
     * Names that differ only in case count once, keeping the first one seen: Alex and alex from
     * two devices give one entry.
     */
    private fun names(devices: List<PairedDevice>): List<String> {
        return devices.asSequence()
            .filter { it.revokedAt == null }
            .mapNotNull { device -> runCatching { UUID.fromString(device.userId.value) }.getOrNull() }
            .mapNotNull(offlinePlayerName)
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .toList()
    }

    /**
     * Puts online players before linked ones, so an online spelling wins the case-insensitive
     * dedupe.
     */
    fun messageRecipients(): List<String> {
        return (onlinePlayerNames() + names())
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }

    /**
     * An exact online name wins. No offline match gives null, and so do matches that lead to two
     * different ids.
     */
    fun resolve(name: String): UserId? {
        Bukkit.getPlayerExact(name)?.let { player ->
            return UserId(player.uniqueId.toString())
        }
        // Offline names are only accepted when they map to exactly one player
        return Bukkit.getOfflinePlayers()
            .asSequence()
            .filter { player -> player.name.equals(name, ignoreCase = true) }
            .map { player -> UserId(player.uniqueId.toString()) }
            .distinct()
            .toList()
            .singleOrNull()
    }
}
