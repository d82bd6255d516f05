/*
 * Keeps one underground flag per player in a concurrent map and publishes a payload only when
 * refresh resolves a flag that differs from the stored one. The resolver receives the stored flag,
 * or false for an untracked player, so its answer may depend on the prior state. Offline players
 * are dropped from the map instead of being resolved.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.protocol.server.PlayerUndergroundStatePayload
import org.bukkit.entity.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stateful presence tracker. It publishes only changes and clears state when a player is forgotten.
 */
class PlayerUndergroundTracker(
    private val resolve: (Player, Boolean) -> Boolean,
    private val publish: (PlayerUndergroundStatePayload) -> Unit,
) {
    private val known = ConcurrentHashMap<UUID, Boolean>()

    fun refresh(player: Player) {
        if (!player.isOnline) {
            forget(player)
            return
        }
        // The previously known state is handed to the resolver.
        val previous = known[player.uniqueId] ?: false
        val underground = resolve(player, previous)
        known[player.uniqueId] = underground
        // A first refresh that resolves to false publishes nothing, because the missing entry
        // already counts as false.
        if (previous != underground) {
            publish(PlayerUndergroundStatePayload(player.uniqueId.toString(), underground))
        }
    }

    /**
     * For untracked players this resolves with previous false and returns the result without
     * storing it, so it never publishes or fills the map.
     */
    fun isUnderground(player: Player): Boolean =
        known[player.uniqueId] ?: resolve(player, false)

    fun forget(player: Player) {
        known.remove(player.uniqueId)
    }
}
