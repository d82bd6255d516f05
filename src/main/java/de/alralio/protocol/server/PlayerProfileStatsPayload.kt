/*
 * Serializable per-player statistics over the window between fromEpochMillis and toEpochMillis;
 * block counts use Long, other event counts Int.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class PlayerProfileStatsPayload(
    val playerId: String,
    val fromEpochMillis: Long,
    val toEpochMillis: Long,
    val joinCount: Int,
    val recordedPlaytimeMillis: Long,
    val deathCount: Int,
    val playerKillCount: Int,
    val blocksBrokenCount: Long,
    val blocksPlacedCount: Long,
)
