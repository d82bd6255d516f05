package de.alralio.domain.metrics

import de.alralio.domain.player.UserId

/**
 * Bucket of block-break / block-place activity for one [playerId], keyed by
 * the day starting at [dayStartEpochMillis].
 *
 * [broken] / [placed] are the player's totals within that day.
 */
data class BlockActivityBucket(
    val playerId: UserId,
    val dayStartEpochMillis: Long,
    val broken: Long = 0L,
    val placed: Long = 0L,
)
