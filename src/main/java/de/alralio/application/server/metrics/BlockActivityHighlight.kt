package de.alralio.application.server.metrics

import de.alralio.domain.metrics.SinceLastLoginFactId
import de.alralio.domain.player.UserId

/**
 * Ein Spieler, der seine eigene Aktivitaetsnorm in den letzten vier Wochen deutlich ueberschreitet.
 */
data class BlockActivityHighlight(
    val factId: SinceLastLoginFactId,
    val playerId: UserId,
    val count: Long,
    val score: Double,
)
