package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.chat.hover.content.Text
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Handles the /version subcommand.
 */
internal class VersionCommand(
    private val version: String
) : AlraLioSubcommand {
    override val name = "version"

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        MinecraftMessages.send(sender, "version.installed", version)
        sender.sendMessage("§7" + MinecraftMessages.text(sender, "version.copyright"))

        // The URL argument carries its own color and underline codes and ends in a reset, so that
        // styling applies only to the URL.
        val website = "§7" + MinecraftMessages.text(sender, "version.website", "§b§n$WEBSITE_URL§r")
        if (sender is Player) {
            // The legacy section-sign codes are parsed into components so the colors survive, and
            // the wrapper lets one click and hover event cover the whole line.
            val message = TextComponent(*TextComponent.fromLegacyText(website))
            message.clickEvent = ClickEvent(ClickEvent.Action.OPEN_URL, WEBSITE_URL)
            message.hoverEvent = HoverEvent(HoverEvent.Action.SHOW_TEXT, Text(WEBSITE_URL))
            sender.spigot().sendMessage(message)
        } else {
            sender.sendMessage(website)
        }
    }

    private companion object {
        const val WEBSITE_URL = "https://project.example/"
    }
}
