/*
 * Contract for one named subcommand: it runs with the tokens after its name and may supply
 * completions, which default to none.
 */
package de.alralio.plugin.bukkit.command

import org.bukkit.command.CommandSender

interface AlraLioSubcommand {
    val name: String

    /** Führt den Subbefehl aus; [arguments] enthält die Argumente nach dem Subbefehl-Namen. */
    fun execute(sender: CommandSender, label: String, arguments: List<String>)

    /** Tab-Vervollständigung; Standard ist keine. [arguments] enthält Nach-Subbefehl-Token. */
    fun complete(sender: CommandSender, arguments: List<String>): List<String> = emptyList()
}
