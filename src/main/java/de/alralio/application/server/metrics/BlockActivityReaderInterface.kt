/*
 * Reads a player's broken and placed block totals for a time range, distinguishing an unobserved
 * range from genuinely zero activity.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.player.UserId

interface BlockActivityReaderInterface {
    /**
     * Liefert `null`, wenn das gesamte Abfragefenster nicht belastbar beobachtet wurde. `0` bedeutet
     * tatsaechlich keine protokollierte Block-Aktion; ein entsprechend gefuelltes Intervall vorausgesetzt.
     */
    suspend fun totals(playerId: UserId, fromEpochMillis: Long, toEpochMillis: Long): BlockActivityTotals?
}
