/*
 * Publishes the player's UUID string when a damage event targets a player, is not cancelled and
 * has a final damage above zero.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.protocol.server.PlayerDamagePayload
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageEvent

class PlayerDamageCapture(
    private val publish: (PlayerDamagePayload) -> Unit,
) {
    fun capture(event: EntityDamageEvent) {
        val player = event.entity as? Player ?: return
        if (!event.isCancelled && event.finalDamage > 0.0) {
            publish(PlayerDamagePayload(player.uniqueId.toString()))
        }
    }
}
