/*
 * Runs the sleep check one step later through the injected nextTick, then publishes the player's
 * id and isSleeping value, but only if the player is still online at that point.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.protocol.server.PlayerSleepStatePayload
import org.bukkit.entity.Player

class PlayerSleepStateCapture(
    private val nextTick: (Runnable) -> Unit,
    private val publish: (PlayerSleepStatePayload) -> Unit,
) {
    fun capture(player: Player) {
        nextTick.invoke(Runnable {
            // A player who logged out before the deferred run produces no payload.
            if (player.isOnline) {
                publish.invoke(
                    PlayerSleepStatePayload(
                        playerId = player.uniqueId.toString(),
                        isSleeping = player.isSleeping,
                    ),
                )
            }
        })
    }
}
