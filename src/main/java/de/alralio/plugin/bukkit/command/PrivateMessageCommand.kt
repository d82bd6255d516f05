/*
 * The /msg command: runs and completes through the msg subcommand, so /msg and /alralio msg share
 * one behaviour. Bukkit gets true in every case, so it never prints its own usage.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

internal class PrivateMessageCommand(runtime: AlraLioBukkitRuntime) : CommandExecutor, TabCompleter {
    private val message = MessageCommand(runtime)

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        message.execute(sender, label, args.toList())
        return true
    }

    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<String>,
    ): List<String> = message.complete(sender, args.toList())
}
