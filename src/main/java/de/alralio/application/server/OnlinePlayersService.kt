/*
 * Returns online players from the presence source in sorted order: snapshots by case-sensitive
 * username, names case-insensitively.
 */
package de.alralio.application.server

import de.alralio.domain.player.PlayerName
import de.alralio.domain.player.PlayerSnapshot

class OnlinePlayersService(
    private val playerPresence: PlayerPresenceInterface,
) {
    suspend fun players(): List<PlayerSnapshot> = playerPresence.onlinePlayers().sortedBy { it.username }

    /**
     * Names equal ignoring case, like "Alex" and "alex", fall back to id order.
     */
    suspend fun playerNames(): List<PlayerName> = playerPresence
        .onlinePlayerNames()
        .sortedWith(
            compareBy<PlayerName, String>(String.CASE_INSENSITIVE_ORDER) { it.username }
                .thenBy { it.id.value },
        )
}
