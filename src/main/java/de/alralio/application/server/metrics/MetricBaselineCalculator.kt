/*
 * Builds a mean and standard-deviation baseline for one rollup fact from up to 31 recent daily
 * rollup values, or returns a marker result when the history is too short or totals too little.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.DailyMetricRollup
import de.alralio.domain.metrics.RollupFactId
import java.time.LocalDate
import kotlin.math.sqrt

class MetricBaselineCalculator(
    private val rollupRepository: DailyMetricRollupRepositoryInterface,
) {
    suspend fun baseline(factId: RollupFactId, today: LocalDate): MetricBaseline {
        val window = buildList {
            var cumulative = 0.0
            for (r: DailyMetricRollup in rollupRepository.recent(factId.id, today, MAX_WINDOW_DAYS)) {
                add(r.value)
                cumulative += r.value
                // Stop once both the minimum day count and the target cumulative value are reached
                if (size >= MIN_WINDOW_DAYS && cumulative >= TARGET_SAMPLE_SIZE) break
            }
        }
        if (window.size < MIN_WINDOW_DAYS) return MetricBaseline.InsufficientHistory
        val sampleSize = window.sum()
        // Sums values, not days: five days of 0.5 pass the day check but total 2.5, giving
        // LowSample.
        if (sampleSize < LOW_SAMPLE_FLOOR) return MetricBaseline.LowSample
        val mean = window.average()
        // Population deviation: values 2,4,6,8,10 give mean 6, variance 8 and about 2.83; a
        // constant window gives 0, which is raised to 1.
        val stdDev = sqrt(window.sumOf { (it - mean) * (it - mean) } / window.size)
            .coerceAtLeast(STD_DEV_FLOOR)
        return MetricBaseline.Normal(mean, stdDev)
    }

    companion object {
        const val MIN_WINDOW_DAYS = 5
        // Upper bound on the number of recent daily rollups fetched
        const val MAX_WINDOW_DAYS = 31
        const val TARGET_SAMPLE_SIZE = 30.0
        const val LOW_SAMPLE_FLOOR = 5.0
        const val STD_DEV_FLOOR = 1.0
    }
}
