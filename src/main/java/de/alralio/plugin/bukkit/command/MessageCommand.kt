/*
 * Lets a player message someone by name. The first argument is resolved to a user id, and the
 * remaining words become the text handed to the runtime's message action. Tab completion offers
 * online and linked names, and only for the first argument.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import java.util.Locale

internal class MessageCommand(
    private val runtime: AlraLioBukkitRuntime
) : AlraLioSubcommand {

    override val name: String = "msg"

    private val linkedPlayers = LinkedPlayerDirectory(runtime)

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        val player = sender as? Player ?: run {
            MinecraftMessages.send(sender, "message.player_only")
            return
        }
        if (arguments.size < 2) {
            // Under the main command, the usage hint appends msg. For example, label
            // alralio:mc is checked as mc and shown as "alralio:mc msg", while a direct
            // alias is shown unchanged.
            MinecraftMessages.send(
                sender,
                "message.usage",
                if (label.substringAfter(':').lowercase(Locale.ROOT) in listOf("alralio", "mc")) {
                    "$label msg"
                } else {
                    label
                }
            )
            return
        }
        val recipientName = arguments[0]
        val recipient = linkedPlayers.resolve(recipientName)
        if (recipient == null) {
            MinecraftMessages.send(sender, "message.unknown", recipientName)
            return
        }
        // Everything after the name is joined back with single spaces.
        val messageText = arguments.drop(1).joinToString(" ")
        runtime.commandActions.message.execute(player, recipient.value, messageText)
    }

    override fun complete(sender: CommandSender, arguments: List<String>): List<String> {
        // Suggests nothing for non-players, for later arguments, or before the runtime is ready.
        // Matching is a case-insensitive prefix test.
        if (arguments.size != 1 || sender !is Player || !runtime.isReady()) {
            return emptyList()
        }
        return linkedPlayers.messageRecipients()
            .filter { it.startsWith(arguments[0], ignoreCase = true) }
    }
}
