/*
 * Tells a sender why a pairing code cannot be issued without a usable host. Admins get a setup
 * guide listing candidate hosts detected from the server IP. Non-admins get a single localized
 * message. Players receive chat components whose candidate lines pre-fill the host command. Other
 * senders get the same components flattened back into legacy colour-coded text.
 */
package de.alralio.plugin.bukkit.setup

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.chat.hover.content.Text
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** Setup guidance shown before a pairing code is issued without a usable host. */
internal object AdvertisedHostNotice {
    fun sendPairingBlocked(sender: CommandSender, isAdmin: Boolean) {
        if (isAdmin) {
            sendAdminSetup(sender)
        } else {
            MinecraftMessages.send(sender, "setup.missing_user")
        }
    }

    fun sendAdminSetup(sender: CommandSender) {
        // Candidates come from the server's configured bind address, and the suggestions block is
        // built only when the list is non-empty.
        val candidates = AdvertisedHostCandidates.detect(Bukkit.getIp())
        // Only players can use click and hover events. The console and other senders must get
        // plain text.
        val clickable = sender is Player
        // Every piece is converted from "§" legacy formatting into components, so each one keeps
        // its own colours in either output path.
        val message = buildList {
            addText(MinecraftMessages.message(sender, "setup.missing_admin"))
            addText("\n§f${MinecraftMessages.text(sender, "setup.missing_admin_detail")}")
            addText("\n§b${MinecraftMessages.text(sender, "setup.command")}")
            addText("\n\n§7${MinecraftMessages.text(sender, "setup.manual")}")

            if (candidates.isNotEmpty()) {
                addText("\n\n§7${MinecraftMessages.text(sender, "setup.suggestions")}")
                candidates.forEach { candidate ->
                    addText("\n")
                    add(candidateLine(sender, candidate, clickable))
                }
            }
        }

        if (clickable) {
            sender.spigot().sendMessage(*message.toTypedArray())
        } else {
            // toLegacyText turns the colours back into "§" codes, so the console output matches
            // the player layout without the clickable parts.
            sender.sendMessage(message.joinToString(separator = "") { it.toLegacyText() })
        }
    }

    private fun candidateLine(
        sender: CommandSender,
        candidate: AdvertisedHostCandidate,
        clickable: Boolean
    ): BaseComponent {
        // The parsed pieces are wrapped in one parent component, so the click and hover events set
        // below cover the whole line, prefill hint included.
        val line = TextComponent(
            *TextComponent.fromLegacyText(
                "§7• §f${candidate.address}" +
                    if (clickable) {
                        " §8· §b${MinecraftMessages.text(sender, "setup.prefill_command")}"
                    } else {
                        ""
                    }
            )
        )
        if (clickable) {
            val command = "/alralio host ${candidate.address}"
            // SUGGEST_COMMAND only fills the chat box. The admin still has to review the host
            // command and send it.
            line.clickEvent = ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command)
            line.hoverEvent = HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                Text(command)
            )
        }
        return line
    }

    private fun MutableList<BaseComponent>.addText(value: String) {
        addAll(TextComponent.fromLegacyText(value).toList())
    }
}
