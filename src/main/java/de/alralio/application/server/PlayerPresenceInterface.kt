/*
 * Supplies the players who are currently online.
 */
package de.alralio.application.server

import de.alralio.domain.player.PlayerName
import de.alralio.domain.player.PlayerSnapshot

interface PlayerPresenceInterface {
    suspend fun onlinePlayers(): List<PlayerSnapshot>
    /**
     * The default maps each snapshot's id and username, so an implementation only needs to provide
     * onlinePlayers.
     */
    suspend fun onlinePlayerNames(): List<PlayerName> = onlinePlayers().map { PlayerName(it.id, it.username) }
}
