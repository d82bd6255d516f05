/*
 * Holds one timestamped server health sample for kotlinx serialization.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

/**
 * Only the timestamp and used heap are required; the other metrics decode as null when absent.
 */
@Serializable
data class ServerHealthSamplePayload(
    val observedAtEpochMillis: Long,
    val heapUsedBytes: Long,
    val heapMaxBytes: Long? = null,
    val processCpuLoad: Double? = null,
    val tps: Double? = null,
    val averageTickTimeMillis: Double? = null
)
