/*
 * Supplies every known player at once through one suspending call.
 */
package de.alralio.application.players

import de.alralio.domain.player.KnownPlayer

interface KnownPlayerSourceInterface {
    suspend fun knownPlayers(): List<KnownPlayer>
}
