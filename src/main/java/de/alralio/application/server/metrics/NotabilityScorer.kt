/*
 * Scores how far a metric value stands above its baseline.
 */
package de.alralio.application.server.metrics

import kotlin.math.max

internal object NotabilityScorer {
    private const val LOW_SAMPLE_SCORE = 2.0

    fun score(currentValue: Double, baseline: MetricBaseline): Double =
        when (baseline) {
            MetricBaseline.InsufficientHistory -> 0.0
            MetricBaseline.LowSample -> if (currentValue > 0.0) LOW_SAMPLE_SCORE else 0.0
            is MetricBaseline.Normal -> max(0.0, (currentValue - baseline.mean) / baseline.stdDev)
        }
}
