/*
 * A metric baseline outcome: insufficient history, low sample, or a mean with standard deviation.
 */
package de.alralio.application.server.metrics

sealed interface MetricBaseline {
    object InsufficientHistory : MetricBaseline

    object LowSample : MetricBaseline

    data class Normal(
        val mean: Double,
        val stdDev: Double,
    ) : MetricBaseline
}
