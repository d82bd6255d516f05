/*
 * Storage contract for daily metric rollups keyed by fact id string, read to find gaps and recent
 * history.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.DailyMetricRollup
import java.time.LocalDate

interface DailyMetricRollupRepositoryInterface {

    /**
     * Called once for every missing day by DailyRollupService while it catches up.
     */
    suspend fun upsert(rollup: DailyMetricRollup)

    /** Newest day already rolled up for [factId], or null if none exist yet. */
    suspend fun latestRolledUpDay(factId: String): LocalDate?

    /** Up to [maxDays] most recent rollups for [factId] before [beforeDay]. */
    suspend fun recent(factId: String, beforeDay: LocalDate, maxDays: Int): List<DailyMetricRollup>
}
