/*
 * Limits how often one sender may use the notify command. Each sender gets a key of its own (a
 * player by UUID, the console, a command block by name), and a key may send again only once the
 * cooldown since its last accepted send has passed.
 */
package de.alralio.plugin.bukkit.command

import java.util.concurrent.ConcurrentHashMap
import org.bukkit.command.BlockCommandSender
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player

internal class NotifyCommandCooldown(
    private val cooldownMillis: Long = COOLDOWN_MILLIS,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val lastAcquiredAt = ConcurrentHashMap<String, Long>()

    fun keyFor(sender: CommandSender): String = when (sender) {
        is Player -> "player:${sender.uniqueId}"
        is ConsoleCommandSender -> "console"
        is BlockCommandSender -> "command-block:${sender.name}"
        else -> "sender:${sender.name}"
    }

    /**
     * Returns true and stamps the key with the current time when its cooldown has passed; while the
     * cooldown runs it returns false and leaves the stamp unchanged.
     */
    fun tryAcquire(key: String): Boolean {
        val now = nowMillis()
        var acquired = false
        lastAcquiredAt.compute(key) { _, last ->
            if (last != null && now - last < cooldownMillis) {
                last
            } else {
                acquired = true
                now
            }
        }
        return acquired
    }

    private companion object {
        const val COOLDOWN_MILLIS = 30_000L
    }
}
