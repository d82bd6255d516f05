/*
 * Lets a player remove another linked player from their block list through the shared block
 * action. Completion is drawn from that action's cached blocked names.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

internal class UnblockCommand(private val runtime: AlraLioBukkitRuntime) : AlraLioSubcommand {
    override val name = "unblock"
    private val players = LinkedPlayerDirectory(runtime)

    override fun execute(
        sender: CommandSender,
        label: String,
        arguments: List<String>,
    ) {
        val blocker =
            sender as? Player ?: run {
                MinecraftMessages.send(sender, "block.player_only")
                return
            }
        if (arguments.size != 1) {
            MinecraftMessages.send(sender, "unblock.usage", label)
            return
        }
        // A name that resolve maps to null is reported with the "block.unknown" message, which is
        // shared with the block command.
        val blocked =
            players.resolve(arguments[0]) ?: run {
                MinecraftMessages.send(sender, "block.unknown", arguments[0])
                return
            }
        // Passing blocked = false makes the same action that blocks carry out the unblock.
        runtime.commandActions.block.setBlocked(blocker, blocked, blocked = false)
    }

    override fun complete(
        sender: CommandSender,
        arguments: List<String>,
    ): List<String> {
        val player = sender as? Player ?: return emptyList()
        // Suggestions are given only for a single argument and only once the runtime is ready.
        // They are filtered by prefix ignoring case and then sorted ignoring case.
        if (arguments.size != 1 || !runtime.isReady()) return emptyList()
        return runtime.commandActions.block.cachedBlockedNames(player)
            .filter { it.startsWith(arguments[0], ignoreCase = true) }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
}
