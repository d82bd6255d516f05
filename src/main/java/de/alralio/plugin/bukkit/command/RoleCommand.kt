/*
 * Handles an admin subcommand that gives an online player a role. It checks permission, argument
 * count, the role text and whether the player is online, in that order, and then hands off to the
 * shared role action. Tab completion offers online player names for the first argument and the two
 * role words for the second, and only admins get suggestions.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

internal class RoleCommand(private val runtime: AlraLioBukkitRuntime) : AlraLioSubcommand {
    override val name = "role"

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        if (!runtime.isAdmin(sender)) {
            MinecraftMessages.send(sender, "role.no_permission")
            return
        }
        // Exactly two arguments are needed, the player name and then the role; for example "/x
        // role Steve admin" gives ["Steve", "admin"].
        if (arguments.size != 2) {
            MinecraftMessages.send(sender, "role.usage", label)
            return
        }
        // The role is parsed before the player lookup, so a bad role is reported even when the
        // player is offline.
        val role =
            try {
                AlraLioRole.parse(arguments[1])
            } catch (e: IllegalArgumentException) {
                MinecraftMessages.send(sender, "pair.invalid_role")
                return
            }
        val target =
            Bukkit.getPlayerExact(arguments[0]) ?: run {
                MinecraftMessages.send(sender, "role.player_offline", arguments[0])
                return
            }
        // The outcome message comes from the action's coroutine, so this acknowledgment is sent
        // without waiting for it.
        runtime.commandActions.role.execute(sender, UserId(target.uniqueId.toString()), target.name, role)
        MinecraftMessages.send(sender, "role.processing")
    }

    override fun complete(
        sender: CommandSender,
        arguments: List<String>,
    ): List<String> {
        // Non-admins get no suggestions, which matches the permission check in execute.
        if (!runtime.isAdmin(sender)) return emptyList()
        return when (arguments.size) {
            1 ->
                Bukkit.getOnlinePlayers()
                    .map(Player::getName)
                    .filter { it.startsWith(arguments[0], ignoreCase = true) }

            // Matching is case-insensitive, so "AD" offers "admin", and an empty second argument
            // offers both words.
            2 ->
                listOf("user", "admin")
                    .filter {
                        it.startsWith(arguments[1], ignoreCase = true)
                    }

            else -> emptyList()
        }
    }
}
