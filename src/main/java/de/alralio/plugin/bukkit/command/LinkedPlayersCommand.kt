/*
 * Answers the linked subcommand by listing every player who has an unrevoked paired device. The
 * list is read fresh on each run. It sends a header with the count and then one line per name, or
 * only the empty message when no one is linked.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.CommandSender

internal class LinkedPlayersCommand(
    runtime: AlraLioBukkitRuntime
) : AlraLioSubcommand {
    override val name: String = "linked"

    private val linkedPlayers = LinkedPlayerDirectory(runtime)

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        val names = linkedPlayers.names()
        if (names.isEmpty()) {
            MinecraftMessages.send(sender, "linked.empty")
            return
        }
        MinecraftMessages.send(sender, "linked.header", names.size)
        names.forEach { name -> MinecraftMessages.send(sender, "linked.item", name) }
    }
}
