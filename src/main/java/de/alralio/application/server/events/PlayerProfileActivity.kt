package de.alralio.application.server.events

/**
 * Aggregated activity counts for a single player over a time window.
 */
data class PlayerProfileActivity(
    val joinCount: Int,
    val recordedPlaytimeMillis: Long,
    val deathCount: Int,
    val playerKillCount: Int,
)
