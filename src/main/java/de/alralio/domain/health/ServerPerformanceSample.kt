/*
 * One timestamped reading of JVM usage, with TPS and tick time possibly null.
 */
package de.alralio.domain.health

data class ServerPerformanceSample(
    val observedAtEpochMillis: Long,
    val resources: JvmResourceUsage,
    val tps: Double?,
    val averageTickTimeMillis: Double?,
)
