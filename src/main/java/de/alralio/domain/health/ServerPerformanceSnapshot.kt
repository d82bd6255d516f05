/*
 * Immutable value pairing a list of TPS readings with an average tick time in milliseconds.
 */
package de.alralio.domain.health

data class ServerPerformanceSnapshot(
    val tps: List<Double>,
    val averageTickTimeMillis: Double,
)
