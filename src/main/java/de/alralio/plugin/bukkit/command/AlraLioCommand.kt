/*
 * Routes the root plugin command to a named subcommand and offers tab completion for the names.
 * The primary constructor takes the subcommand list and two sender-dependent functions: one for
 * the status line and one for the names a sender is offered. The secondary constructor builds the
 * fixed set from a runtime and wires both functions to it. Usage text and completion list only the
 * offered names, while execution looks up every registered subcommand by name.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

/**
 * When no name function is given, every subcommand name is offered to every sender.
 */
class AlraLioCommand(
    private val subcommands: List<AlraLioSubcommand>,
    private val statusLine: (CommandSender) -> String,
    private val suggestedNames: (CommandSender) -> Set<String> = { subcommands.map { it.name }.toSet() },
) : CommandExecutor, TabCompleter {
    // The order of this list sets the order of names in usage text and completion results.
    constructor(runtime: AlraLioBukkitRuntime, pluginVersion: String) : this(
        subcommands = listOf(
            PairCommand(runtime),
            ApproveCommand(runtime),
            DenyCommand(runtime),
            StatusCommand(runtime),
            RoleCommand(runtime),
            RevokeCommand(runtime),
            BanCommand(runtime, unban = false),
            BanCommand(runtime, unban = true),
            MessageCommand(runtime),
            NotifyCommand(runtime),
            BlockCommand(runtime),
            UnblockCommand(runtime),
            LinkedPlayersCommand(runtime),
            HostCommand(runtime),
            VersionCommand(pluginVersion),
        ),
        statusLine = runtime::statusLine,
        suggestedNames = { sender -> CommandSuggestions.current(runtime, sender).names() },
    )

    // associateBy keeps the last entry for a repeated name. onCommand lowercases the typed token,
    // so only names stored in lower case can be matched.
    private val subcommandsByName = subcommands.associateBy { it.name }

    // The result keeps the order of the subcommand list, not the order of the name set.
    private fun availableSubcommands(sender: CommandSender): List<AlraLioSubcommand> {
        val names = suggestedNames(sender)
        return subcommands.filter { it.name in names }
    }

    private fun usage(sender: CommandSender): String {
        // Offered names pair and status produce "<pair|status>"; with no offered names the result
        // is "<>".
        return availableSubcommands(sender).joinToString("|", prefix = "<", postfix = ">") { it.name }
    }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        // A bare command shows the status line followed by the usage hint.
        if (args.isEmpty()) {
            sender.sendMessage(statusLine(sender))
            MinecraftMessages.send(sender, "root.usage", label, usage(sender))
            return true
        }
        // Typing "PAIR" resolves to the subcommand named "pair".
        val subcommand = subcommandsByName[args.first().lowercase()]
        if (subcommand == null) {
            MinecraftMessages.send(sender, "root.usage", label, usage(sender))
            return true
        }
        // For "/mc notify all hi" the subcommand receives ["all", "hi"]. Every branch returns
        // true, so Bukkit never prints its own usage message.
        subcommand.execute(sender, label, args.drop(1))
        return true
    }

    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<String>,
    ): List<String> {
        val available = availableSubcommands(sender)
        // One token is matched as a case-insensitive prefix. With more tokens, the first must
        // equal an offered name, and that subcommand completes the remaining tokens.
        return when (args.size) {
            0 -> available.map { it.name }
            1 -> available.map { it.name }.filter { it.startsWith(args[0], ignoreCase = true) }
            else -> available.firstOrNull { it.name.equals(args[0], ignoreCase = true) }
                ?.complete(sender, args.drop(1))
                .orEmpty()
        }
    }
}
