/*
 * Heap and CPU readings; maximum heap and CPU load may be unknown (null).
 */
package de.alralio.domain.health

data class JvmResourceUsage(
    val heapUsedBytes: Long,
    val heapMaxBytes: Long?,
    val processCpuLoad: Double?,
)
