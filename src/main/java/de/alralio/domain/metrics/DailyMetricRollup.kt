package de.alralio.domain.metrics

import java.time.LocalDate

/**
 * One daily rollup value for a server day.
 *
 * [factId] is the metric's id, kept as a plain string.
 */
data class DailyMetricRollup(
    val factId: String,
    val serverDay: LocalDate,
    val value: Double,
    val computedAtEpochMillis: Long,
)
