/*
 * Shared helpers for approval-style subcommands: one works out which online player a command acts
 * on, one picks that player's single pending device, and one completes player names for tab
 * completion. Both resolvers send the reason for failure to the sender and return null, so a
 * caller simply stops on null, typically resolving the target first and then its device.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.devices.PairedDevice
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

internal fun resolveApprovalTarget(
    runtime: AlraLioBukkitRuntime,
    sender: CommandSender,
    arguments: List<String>,
    otherPlayerMessageKey: String,
): Player? {
    val target = if (arguments.isNotEmpty()) {
        // Naming another player requires admin; a non-admin gets the caller-supplied message key
        // instead of the generic one.
        if (!runtime.isAdmin(sender)) {
            MinecraftMessages.send(sender, otherPlayerMessageKey)
            return null
        }
        // Exact-name lookup of online players, so an offline or misspelled name yields null and
        // falls through to approval.target_required.
        Bukkit.getPlayerExact(arguments[0])
    } else {
        // Without an argument the console has no player form, so it also ends at
        // approval.target_required.
        sender as? Player
    }
    if (target == null) {
        MinecraftMessages.send(sender, "approval.target_required")
        return null
    }
    return target
}

internal fun resolvePendingDevice(
    sender: CommandSender,
    runtime: AlraLioBukkitRuntime,
    target: Player,
): PairedDevice? {
    val pendingDevices = runtime.pendingDevices(target.uniqueId.toString())
    if (pendingDevices.isEmpty()) {
        MinecraftMessages.send(sender, "approval.none", target.name)
        return null
    }
    // Two or more pending devices are refused and their names listed, rather than picking one
    // arbitrarily.
    if (pendingDevices.size > 1) {
        MinecraftMessages.send(sender, "approval.multiple", target.name, pendingDevices.joinToString(", ") { it.name })
        return null
    }
    return pendingDevices.single()
}

internal fun completeApprovalTarget(
    sender: CommandSender,
    runtime: AlraLioBukkitRuntime,
    arguments: List<String>,
): List<String> {
    // Only the first argument is completed, only for admins once the runtime is ready, and only
    // with online players who have at least one pending device.
    return if (arguments.size == 1 && runtime.isReady() && runtime.isAdmin(sender)) {
        Bukkit.getOnlinePlayers()
            .filter { runtime.pendingDevices(it.uniqueId.toString()).isNotEmpty() }
            .map(Player::getName)
            .filter { it.startsWith(arguments[0], ignoreCase = true) }
    } else {
        emptyList()
    }
}
