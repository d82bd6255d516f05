/*
 * Handles the pair subcommand, where an optional leading manually keyword selects manual setup and
 * the remaining arguments are an optional player and an optional role. executePairing runs its
 * checks in a fixed order (permission, configured host, argument count, role parsing, admin-only
 * role, target lookup, self-or-admin rule, ban). Each failed check sends a message and returns.
 * Only after every check passes does it hand off to runtime.commandActions.pair or pairManually.
 * complete mirrors the same argument layout for tab completion.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.AlraLioBukkitPermission
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import de.alralio.plugin.bukkit.setup.AdvertisedHostNotice
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

internal class PairCommand(private val runtime: AlraLioBukkitRuntime) : AlraLioSubcommand {
    override val name = "pair"

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        // The keyword is matched case-insensitively and stripped, so "pair Manually Steve admin"
        // continues with [Steve, admin] and manualSetup true.
        val manual = arguments.firstOrNull()?.lowercase() == MANUAL_KEYWORD
        executePairing(sender, label, if (manual) arguments.drop(1) else arguments, manualSetup = manual)
    }

    private fun executePairing(
        sender: CommandSender,
        label: String,
        arguments: List<String>,
        manualSetup: Boolean,
    ) {
        if (!runtime.hasPermission(sender, AlraLioBukkitPermission.PAIR)) {
            MinecraftMessages.send(sender, "pair.no_permission")
            return
        }
        // The comparison with false skips this check when configuration() returns null; only a
        // loaded configuration without a host blocks pairing.
        if (runtime.configuration()?.isHostConfigured == false) {
            AdvertisedHostNotice.sendPairingBlocked(sender, runtime.isAdmin(sender))
            return
        }
        if (arguments.size > 2) {
            // At most a player and a role are accepted; the usage message matches the chosen mode.
            MinecraftMessages.send(sender, if (manualSetup) "pair.manual_usage" else "pair.usage", label)
            return
        }
        val requestedRole = try {
            // A role is parsed only when a second argument exists; an IllegalArgumentException
            // from parse becomes the invalid-role message.
            arguments.getOrNull(1)?.let(AlraLioRole::parse)
        } catch (e: IllegalArgumentException) {
            MinecraftMessages.send(sender, "pair.invalid_role")
            return
        }
        if (requestedRole == AlraLioRole.ADMIN && !runtime.isAdmin(sender)) {
            MinecraftMessages.send(sender, "pair.admin_role_only")
            return
        }
        val target = if (arguments.isNotEmpty()) {
            // Players pass here whatever name they give; whether they may target that player is
            // decided after lookup, so a player naming themselves is allowed.
            if (sender !is Player && !runtime.isAdmin(sender)) {
                MinecraftMessages.send(sender, "pair.other_player_only_admin")
                return
            }
            Bukkit.getPlayerExact(arguments[0])
        } else {
            sender as? Player
        }
        if (target == null) {
            MinecraftMessages.send(sender, if (manualSetup) "pair.manual_online_player_required" else "pair.online_player_required", label)
            return
        }
        // A non-admin player may only pair themselves, e.g. Steve running "pair Alex" is rejected
        // while "pair Steve" proceeds.
        if (sender is Player && sender.uniqueId != target.uniqueId && !runtime.isAdmin(sender)) {
            MinecraftMessages.send(sender, "pair.other_player_only_admin")
            return
        }
        // A banned target is refused; the wording differs depending on whether the sender is that
        // player.
        if (runtime.isBanned(UserId(target.uniqueId.toString()))) {
            if (sender is Player && sender.uniqueId == target.uniqueId) {
                MinecraftMessages.send(sender, "pair.self_banned")
            } else {
                MinecraftMessages.send(sender, "pair.player_banned", target.name)
            }
            return
        }
        val role = requestedRole ?: AlraLioRole.USER
        if (manualSetup) {
            runtime.commandActions.pairManually.execute(sender, target, role)
        } else {
            runtime.commandActions.pair.execute(sender, target, role)
        }
    }

    /**
     * Suggestions follow the same permission rules: non-admin players see only their own name, and
     * a non-admin console sees no player names.
     */
    override fun complete(sender: CommandSender, arguments: List<String>): List<String> {
        if (!runtime.isReady() || !runtime.hasPermission(sender, AlraLioBukkitPermission.PAIR)) {
            return emptyList()
        }
        val admin = runtime.isAdmin(sender)
        val targets = Bukkit.getOnlinePlayers().filter { admin || (sender is Player && it.uniqueId == sender.uniqueId) }
        val manual = arguments.firstOrNull()?.lowercase() == MANUAL_KEYWORD
        // For the first word, player names and the manually keyword are offered together.
        if (!manual && arguments.size == 1) {
            return (targets.map(Player::getName) + MANUAL_KEYWORD).filter { it.startsWith(arguments[0], ignoreCase = true) }
        }
        val pairingArguments = if (manual) arguments.drop(1) else arguments
        return when (pairingArguments.size) {
            1 -> targets.map(Player::getName).filter { it.startsWith(pairingArguments[0], ignoreCase = true) }
            2 -> {
                // Roles are suggested only once the player argument names a visible target, and
                // admin appears only for admins, matching the check in executePairing.
                if (targets.any { it.name.equals(pairingArguments[0], ignoreCase = true) }) {
                    val roles = if (admin) listOf("user", "admin") else listOf("user")
                    roles.filter { it.startsWith(pairingArguments[1], ignoreCase = true) }
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
    }

    private companion object {
        const val MANUAL_KEYWORD = "manually"
    }
}
