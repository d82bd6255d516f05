/*
 * Serializable snapshot of one server's health, holding required counts and heap use plus optional
 * CPU, tick-rate and storage figures.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

/**
 * Only the first six fields must be present when decoding; the rest default to null, so payloads
 * without them still decode.
 */
@Serializable
data class ServerHealthPayload(
    val platformName: String,
    val minecraftVersion: String,
    val onlinePlayerCount: Int,
    val maxPlayerCount: Int,
    val observedAtEpochMillis: Long,
    val heapUsedBytes: Long,
    val heapMaxBytes: Long? = null,
    val processCpuLoad: Double? = null,
    val tps: List<Double>? = null,
    val averageTickTimeMillis: Double? = null,
    val serverStorageBytes: Long? = null,
    val alraLioStorageBytes: Long? = null,
    val serverStorageObservedAtEpochMillis: Long? = null,
    val alraLioStorageObservedAtEpochMillis: Long? = null,
    val storageBreakdown: StorageBreakdownPayload? = null,
)
