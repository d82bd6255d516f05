/*
 * Fills gaps in stored daily metric rollups, up to but not including today's date by the injected
 * clock. backfillMissingDays first flushes any mob-kill capture. For every fact id it then resumes
 * from the day after the newest stored rollup, never starting earlier than 31 days back. Each day
 * is aggregated over its UTC millisecond range and upserted, stamped with the clock's current
 * millis.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.DailyMetricRollup
import de.alralio.domain.metrics.RollupFactId
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset

class DailyRollupService(
    private val aggregator: MetricWindowAggregator,
    private val rollupRepository: DailyMetricRollupRepositoryInterface,
    private val clock: Clock = Clock.systemUTC(),
    private val mobKillCapture: MobKillCapture? = null,
) {
    /**
     * Catch-up: flushes pending mob-kill captures, then fills in any missing
     * day-rollup between the last written rollup and yesterday for every
     * [RollupFactId]. Looks back at most [MAX_BACKFILL_DAYS] days.
     */
    suspend fun backfillMissingDays() {
        val today = LocalDate.now(clock)
        // Flush comes before any aggregation, so pending captures can be counted in the day values
        // written below.
        mobKillCapture?.flush()
        for (factId in RollupFactId.values()) {
            backfill(factId, today)
        }
    }

    private suspend fun backfill(factId: RollupFactId, today: LocalDate) {
        val earliestUseful = today.minusDays(MAX_BACKFILL_DAYS)
        val lastRolledUp = rollupRepository.latestRolledUpDay(factId.id)
        // With no rollup, or one 40 days old, the start is today minus 31; if yesterday is already
        // stored, the start is today and nothing runs.
        var day = (lastRolledUp?.plusDays(1) ?: earliestUseful)
            .let { if (it.isBefore(earliestUseful)) earliestUseful else it }
        // The loop stops before today, so the current day is never rolled up.
        while (day.isBefore(today)) {
            val dayStart = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            // The range is start of day inclusive to start of next day exclusive, a span of
            // 86,400,000 ms.
            val dayEndExclusive = day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            val value = aggregator.aggregate(factId, dayStart, dayEndExclusive).value
            rollupRepository.upsert(
                DailyMetricRollup(
                    factId.id,
                    day,
                    value,
                    clock.millis(),
                ),
            )
            day = day.plusDays(1)
        }
    }

    companion object {
        private const val MAX_BACKFILL_DAYS = 31L
    }
}
