/*
 * Carries one player's profile stats between fromEpochMillis and toEpochMillis: activity counts
 * taken from the repository aggregate, plus block totals that may cover a slightly wider,
 * day-aligned window.
 */
package de.alralio.application.server.events

import de.alralio.domain.player.UserId

data class PlayerProfileStats(
    val playerId: UserId,
    val fromEpochMillis: Long,
    val toEpochMillis: Long,
    val joinCount: Int,
    val recordedPlaytimeMillis: Long,
    val deathCount: Int,
    val playerKillCount: Int,
    /**
     * Blocks the player has broken over the last 30 days. Always 0 when no
     * block-activity reader is wired.
     */
    val blocksBrokenCount: Long,
    /**
     * Blocks the player has placed over the last 30 days. Always 0 when no
     * block-activity reader is wired.
     */
    val blocksPlacedCount: Long,
)
