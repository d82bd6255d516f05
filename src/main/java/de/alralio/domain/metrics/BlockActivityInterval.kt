package de.alralio.domain.metrics

import de.alralio.domain.player.UserId

/**
 * One aggregated block-activity interval for a player, starting at
 * [startEpochMillis].
 *
 * [broken] and [placed] are per-player counts within the interval.
 */
data class BlockActivityInterval(
    val playerId: UserId,
    val startEpochMillis: Long,
    val broken: Long = 0,
    val placed: Long = 0,
)
