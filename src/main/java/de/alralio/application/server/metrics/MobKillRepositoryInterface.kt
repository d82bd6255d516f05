/*
 * Defines the storage the capture writes through, plus queries over stored kills within a time
 * window.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.events.BossKill
import de.alralio.domain.metrics.MobKillBucket
import de.alralio.domain.player.UserId

/** Persistenzgrenze für minutengenaue Kill-Aggregation und -abfragen. */
interface MobKillRepositoryInterface {
    /**
     * Called once per flush with buckets whose killCount holds the pending count and with
     * individual boss kills.
     */
    suspend fun append(buckets: List<MobKillBucket>, bosses: List<BossKill>)
    suspend fun maintain(nowEpochMillis: Long)
    suspend fun leadingMonsterSlayer(fromEpochMillis: Long, toEpochMillis: Long, excluding: UserId?): Pair<UserId, Long>?
    suspend fun latestBossKill(fromEpochMillis: Long, toEpochMillis: Long, excluding: UserId): BossKill?
}
