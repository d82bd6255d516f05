/*
 * Holds per-user block broken and placed totals, current and keyed by day number, plus completed
 * days and first active day.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.player.UserId

data class BlockActivitySnapshot(
    val current: Map<UserId, BlockActivityTotals>,
    val history: Map<UserId, Map<Long, BlockActivityTotals>>,
    val completeDays: Set<Long>,
    val firstActivityDay: Map<UserId, Long?>,
)
