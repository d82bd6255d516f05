/*
 * Lets a player unpair all of their own active devices. The first call remembers the device ids
 * it found and asks for the confirm keyword. Only a confirm within the confirmation lifetime hands
 * exactly those ids to the revoke action, which checks again that the player's devices have not
 * changed in between.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.devices.PairedDevice
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * The ids of the player's devices that are not revoked; pending devices count as active, as in the
 * device repository.
 */
internal fun ownActiveDeviceIds(devices: List<PairedDevice>, playerId: String): Set<String> =
    devices.filter { it.userId.value == playerId && it.revokedAt == null }.map { it.id }.toSet()

internal class RevokeCommand(
    private val runtime: AlraLioBukkitRuntime,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : AlraLioSubcommand {
    override val name: String = "revoke"

    private class PendingRevocation(val deviceIds: Set<String>, val expiresAtMillis: Long)

    private val pending = ConcurrentHashMap<UUID, PendingRevocation>()

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        val player = sender as? Player ?: run {
            MinecraftMessages.send(sender, "revoke.player_only")
            return
        }
        if (!runtime.isReady()) {
            MinecraftMessages.send(sender, "common.not_ready")
            return
        }
        // A confirm is taken only once; an expired or missing request falls through and asks again.
        if (arguments.singleOrNull()?.equals(CONFIRM_KEYWORD, ignoreCase = true) == true) {
            val request = pending.remove(player.uniqueId)
            if (request != null && nowMillis() <= request.expiresAtMillis) {
                runtime.commandActions.revoke.execute(player, request.deviceIds)
                return
            }
        }
        val deviceIds = ownActiveDeviceIds(runtime.pairedDevices(), player.uniqueId.toString())
        if (deviceIds.isEmpty()) {
            pending.remove(player.uniqueId)
            MinecraftMessages.send(sender, "revoke.none")
            return
        }
        pending[player.uniqueId] = PendingRevocation(deviceIds, nowMillis() + CONFIRMATION_LIFETIME_MILLIS)
        MinecraftMessages.send(sender, "revoke.confirm_required", deviceIds.size)
        MinecraftMessages.send(sender, "revoke.confirm", label)
    }

    override fun complete(sender: CommandSender, arguments: List<String>): List<String> {
        // The keyword is offered only while the player has a request waiting for it.
        val player = sender as? Player ?: return emptyList()
        if (arguments.size != 1 || !pending.containsKey(player.uniqueId)) return emptyList()
        return listOf(CONFIRM_KEYWORD).filter { it.startsWith(arguments[0], ignoreCase = true) }
    }
}
