/*
 * Host confirmation settings: a keyword and a thirty-second lifetime, used by the host and revoke
 * confirmations. The host subcommand lets an admin show or set the address players pair with.
 * Without arguments it shows the current address, or the setup guide when none is set. With
 * `<address[:port]>` it saves the new address; replacing an address that is already set needs
 * the confirm keyword within the lifetime.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import de.alralio.plugin.bukkit.setup.AdvertisedHostCandidates
import de.alralio.plugin.bukkit.setup.AdvertisedHostInput
import de.alralio.plugin.bukkit.setup.AdvertisedHostNotice
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

internal const val CONFIRM_KEYWORD = "confirm"

internal const val CONFIRMATION_LIFETIME_MILLIS = 30_000L

internal class HostCommand(
    private val runtime: AlraLioBukkitRuntime,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : AlraLioSubcommand {
    override val name: String = "host"

    private class PendingHost(val input: AdvertisedHostInput, val expiresAtMillis: Long)

    // Keyed per sender, so one admin's confirm never applies another admin's address.
    private val pending = ConcurrentHashMap<String, PendingHost>()

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        if (!runtime.isAdmin(sender)) {
            MinecraftMessages.send(sender, "host.no_permission")
            return
        }
        val configuration = runtime.configuration() ?: run {
            MinecraftMessages.send(sender, "common.not_ready")
            return
        }
        if (arguments.isEmpty()) {
            val current = configuration.manualAddress
            if (current == null) {
                AdvertisedHostNotice.sendAdminSetup(sender)
            } else {
                MinecraftMessages.send(sender, "host.current", current)
                MinecraftMessages.send(sender, "host.usage", label)
            }
            return
        }
        val confirmed = arguments.size == 2 && arguments[1].equals(CONFIRM_KEYWORD, ignoreCase = true)
        if (arguments.size > 2 || (arguments.size == 2 && !confirmed)) {
            MinecraftMessages.send(sender, "host.usage", label)
            return
        }
        val input = AdvertisedHostInput.parse(arguments[0]) ?: run {
            MinecraftMessages.send(sender, "host.invalid", arguments[0])
            return
        }
        val key = senderKey(sender)
        // A set address is replaced only by a confirm for the same input within the lifetime; a
        // missing, expired or different request asks again.
        val request = pending.remove(key)
        if (configuration.isHostConfigured &&
            !(confirmed && request != null && request.input == input && nowMillis() <= request.expiresAtMillis)
        ) {
            pending[key] = PendingHost(input, nowMillis() + CONFIRMATION_LIFETIME_MILLIS)
            MinecraftMessages.send(sender, "host.confirm_required", configuration.manualAddress, arguments[0])
            MinecraftMessages.send(sender, "host.confirm", label, arguments[0])
            return
        }
        if (!runtime.setAdvertisedHost(input.host, input.port)) {
            MinecraftMessages.send(sender, "host.failed")
            return
        }
        MinecraftMessages.send(sender, "host.saved", runtime.configuration()?.manualAddress)
    }

    override fun complete(sender: CommandSender, arguments: List<String>): List<String> {
        if (!runtime.isAdmin(sender)) return emptyList()
        return when (arguments.size) {
            // Candidates are the addresses the setup guide suggests.
            1 -> AdvertisedHostCandidates.detect(Bukkit.getIp())
                .map { it.address }
                .filter { it.startsWith(arguments[0], ignoreCase = true) }
            2 -> listOf(CONFIRM_KEYWORD).filter { it.startsWith(arguments[1], ignoreCase = true) }
            else -> emptyList()
        }
    }

    private fun senderKey(sender: CommandSender): String =
        (sender as? Player)?.uniqueId?.toString() ?: sender.name
}
