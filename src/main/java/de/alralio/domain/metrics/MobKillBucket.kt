package de.alralio.domain.metrics

import de.alralio.domain.player.UserId

/**
 * Bucket of kills of one [mobType] by one [playerId].
 *
 * The bucket starts at [startEpochMillis] and spans [intervalMillis]
 * (one minute by default); [count] is the number of kills within it.
 */
data class MobKillBucket(
    val playerId: UserId,
    val mobType: String,
    val hostile: Boolean,
    val startEpochMillis: Long,
    val intervalMillis: Long = 60_000L,
    val count: Long = 1,
)
