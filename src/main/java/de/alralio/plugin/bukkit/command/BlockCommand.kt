/*
 * Runs the "block" subcommand for players. With no argument it lists the sender's blocklist, and
 * with one name it resolves that name through LinkedPlayerDirectory and blocks the target. Both
 * actions go through runtime.commandActions.block. Tab completion merges online names with
 * directory names and filters them by the typed prefix.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import java.util.Locale

/** Opens the blocklist or blocks a player by name. */
internal class BlockCommand(
    private val runtime: AlraLioBukkitRuntime
) : AlraLioSubcommand {
    override val name: String = "block"
    private val players = LinkedPlayerDirectory(runtime)

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        val player = sender as? Player ?: run {
            MinecraftMessages.send(sender, "block.player_only")
            return
        }
        when (arguments.size) {
            0 -> runtime.commandActions.block.list(player)
            1 -> {
                val target = players.resolve(arguments[0])
                // An unresolved name sends "block.unknown" with the raw argument, and nothing is
                // blocked.
                if (target == null) {
                    MinecraftMessages.send(sender, "block.unknown", arguments[0])
                    return
                }
                runtime.commandActions.block.setBlocked(player, target, true)
            }
            else -> MinecraftMessages.send(sender, "block.usage", label)
        }
    }

    // Suggests online and linked players who are neither the sender nor already blocked.
    override fun complete(sender: CommandSender, arguments: List<String>): List<String> {
        val player = sender as? Player ?: return emptyList()
        // Completion answers only the first argument, and only after the runtime reports ready.
        if (arguments.size != 1 || !runtime.isReady()) return emptyList()
        val blocked = runtime.commandActions.block.cachedBlockedNames(player)
        // distinctBy keeps the first spelling it meets, so an online "Alex" wins over a directory
        // "alex".
        val names = (Bukkit.getOnlinePlayers().map(Player::getName) + players.names())
            .distinctBy { it.lowercase(Locale.ROOT) }
            .filterNot { it.equals(player.name, ignoreCase = true) }
            .filterNot { name -> blocked.any { it.equals(name, true) } }
        // Prefix matching ignores case, so "al" matches "Alex".
        return names.filter { it.startsWith(arguments[0], true) }.sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
}
