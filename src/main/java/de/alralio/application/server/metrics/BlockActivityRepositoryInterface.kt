/*
 * Defines storage for block activity. Buckets and covered intervals are written in; range totals
 * and a baseline-history snapshot for a login window are read out.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.BlockActivityBucket
import de.alralio.domain.metrics.BlockActivityInterval
import de.alralio.domain.player.UserId

/**
 * Persistenter Ein-/Ausgang fuer fertige Event-Buckets.
 */
interface BlockActivityRepositoryInterface {
    /**
     * Stores finished buckets; unlike appendIntervals, it takes no covered range alongside them.
     */
    suspend fun append(buckets: List<BlockActivityBucket>)

    /** Schreibt Intervalle zusammen mit dem abgedeckten Bereich von `coveredFrom` bis `coveredTo`. */
    suspend fun appendIntervals(
        buckets: List<BlockActivityInterval>,
        coveredFrom: Long,
        coveredTo: Long,
    )

    /** Liefert `null`, wenn der abgefragte Bereich nicht beobachtet wurde. */
    suspend fun totals(playerId: UserId, fromEpochMillis: Long, toEpochMillis: Long): BlockActivityTotals?

    /**
     * Liest zum Capture-Zeitpunkt die komplett beobachteten Tage der festen Baseline-Historie und eine
     * eventuelle Erstbeobachtung ihrer linken Grenze.
     */
    suspend fun snapshot(window: LoginDeltaWindow, nowEpochMillis: Long): BlockActivitySnapshot
}
