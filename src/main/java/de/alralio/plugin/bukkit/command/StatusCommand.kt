/*
 * Replies to the sender with the runtime's status line, which is built for that sender. Any
 * arguments are ignored and there is no permission check.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.CommandSender

internal class StatusCommand(private val runtime: AlraLioBukkitRuntime) : AlraLioSubcommand {
    override val name = "status"

    override fun execute(
        sender: CommandSender,
        label: String,
        arguments: List<String>,
    ) {
        sender.sendMessage(runtime.statusLine(sender))
    }
}
