/*
 * Keeps per-player mob kill counts in minute and day buckets, and keeps individual boss kills, in
 * SQLite. append adds minute buckets whose counts accumulate on conflict, and it records each boss
 * kill once. maintain folds minute buckets older than 30 days into day buckets and drops anything
 * older than 365 days. The queries read both bucket sizes, so kills still count after their
 * minutes have been folded into days.
 */
package de.alralio.persistence.metrics

import de.alralio.application.server.metrics.MobKillRepositoryInterface
import de.alralio.domain.events.BossKill
import de.alralio.domain.events.BossType
import de.alralio.domain.metrics.MobKillBucket
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase

class SqliteMobKillRepository(
    private val database: SqliteDatabase,
) : MobKillRepositoryInterface {
    override suspend fun append(
        buckets: List<MobKillBucket>,
        bosses: List<BossKill>,
    ) {
        // Each bucket must be a minute bucket with a positive count. Otherwise require throws
        // IllegalArgumentException before executeBatch is reached, so day buckets come only from
        // maintain.
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO mob_kill_buckets(interval_millis, start_epoch_millis, player_id, mob_type, hostile, count)
                VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT DO UPDATE SET count = count + excluded.count
                """.trimIndent(),
            ).use { statement ->
                buckets.forEach { bucket ->
                    require(
                        bucket.intervalMillis == MINUTE && bucket.count > 0L,
                    )
                    statement.setLong(1, bucket.intervalMillis)
                    statement.setLong(2, bucket.startEpochMillis)
                    statement.setString(3, bucket.playerId.value)
                    statement.setString(4, bucket.mobType)
                    statement.setBoolean(5, bucket.hostile)
                    statement.setLong(6, bucket.count)
                    statement.addBatch()
                }
                // The conflict clause names no columns, so it applies to the table's uniqueness
                // constraint. An existing bucket gets the new count added, so appending the same
                // minute twice sums both counts.
                statement.executeBatch()
            }
            // Inserts by column position (id, player, boss name, time). A row that conflicts with
            // an existing one is skipped, so resending a kill changes nothing. The enum name is
            // stored so BossType.valueOf can read it back.
            connection.prepareStatement("INSERT OR IGNORE INTO boss_kills VALUES (?, ?, ?, ?)").use { statement ->
                bosses.forEach { boss ->
                    statement.setString(1, boss.id)
                    statement.setString(2, boss.playerId.value)
                    statement.setString(3, boss.mobType.name)
                    statement.setLong(4, boss.occurredAtEpochMillis)
                    statement.addBatch()
                }
                statement.executeBatch()
            }
        }
    }

    override suspend fun maintain(nowEpochMillis: Long) {
        // Minute buckets older than 30 days are rolled up into day buckets; everything older than 365 days expires.
        val dayCutoff = Math.floorDiv(nowEpochMillis - 2_592_000_000L, DAY) * DAY
        // 31_536_000_000 ms is 365 days, floored to a day boundary in the same way.
        val expiry = Math.floorDiv(nowEpochMillis - 31_536_000_000L, DAY) * DAY
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO mob_kill_buckets(interval_millis, start_epoch_millis, player_id, mob_type, hostile, count)
                SELECT 86400000, (start_epoch_millis / 86400000) * 86400000, player_id, mob_type, hostile, SUM(count)
                FROM mob_kill_buckets WHERE interval_millis = 60000 AND start_epoch_millis < ?
                GROUP BY (start_epoch_millis / 86400000), player_id, mob_type, hostile
                ON CONFLICT DO UPDATE SET count = count + excluded.count
                """.trimIndent(),
            ).use { statement ->
                statement.setLong(1, dayCutoff)
                // Sums minute buckets per day, player, mob type and hostility, adding onto any
                // existing day bucket. This must run before the delete, or those minute counts
                // would be lost.
                statement.executeUpdate()
            }
            connection.prepareStatement(
                "DELETE FROM mob_kill_buckets WHERE (interval_millis = ? AND start_epoch_millis < ?) " +
                    "OR start_epoch_millis < ?",
            ).use { statement ->
                statement.setLong(1, MINUTE)
                statement.setLong(2, dayCutoff)
                statement.setLong(3, expiry)
                // Removes the minute buckets that were just rolled up, plus any bucket of either
                // size older than expiry.
                statement.executeUpdate()
            }
            connection.prepareStatement("DELETE FROM boss_kills WHERE occurred_at_epoch_millis < ?").use { statement ->
                statement.setLong(1, expiry)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Only hostile buckets lying wholly inside the window count: start >= from and start +
     * interval <= to. For example, with to 120,000, a minute bucket at 60,000 counts but one at
     * 120,000 does not. With excluding null, IS NOT NULL keeps every player. Ties go to the
     * smaller player_id, and no match gives null.
     */
    override suspend fun leadingMonsterSlayer(
        fromEpochMillis: Long,
        toEpochMillis: Long,
        excluding: UserId?,
    ): Pair<UserId, Long>? = database.read { connection ->
        connection.prepareStatement(
            """
            SELECT player_id, SUM(count) AS total FROM mob_kill_buckets
            WHERE interval_millis IN (60000, 86400000) AND start_epoch_millis >= ?
              AND start_epoch_millis <= ? - interval_millis AND hostile = 1 AND player_id IS NOT ?
            GROUP BY player_id ORDER BY total DESC, player_id LIMIT 1
            """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, fromEpochMillis)
            statement.setLong(2, toEpochMillis)
            statement.setString(3, excluding?.value)
            statement.executeQuery().use { rows ->
                rows.takeIf { it.next() }?.let {
                    UserId(it.getString("player_id")) to it.getLong("total")
                }
            }
        }
    }

    /**
     * The window is half-open, [from, to), on kill time. The newest kill wins, ties go to the
     * smaller id, and no match gives null. BossType.valueOf throws IllegalArgumentException for a
     * stored name that is not a constant.
     */
    override suspend fun latestBossKill(
        fromEpochMillis: Long,
        toEpochMillis: Long,
        excluding: UserId,
    ): BossKill? = database.read { connection ->
        connection.prepareStatement(
            """
            SELECT * FROM boss_kills WHERE occurred_at_epoch_millis >= ? AND occurred_at_epoch_millis < ?
              AND player_id != ? ORDER BY occurred_at_epoch_millis DESC, id LIMIT 1
            """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, fromEpochMillis)
            statement.setLong(2, toEpochMillis)
            statement.setString(3, excluding.value)
            statement.executeQuery().use { rows ->
                rows.takeIf { it.next() }?.let {
                    BossKill(
                        it.getString("id"),
                        UserId(it.getString("player_id")),
                        BossType.valueOf(it.getString("mob_type")),
                        it.getLong("occurred_at_epoch_millis"),
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * These are the bucket widths in milliseconds. The SQL repeats them as the literals 60000
         * and 86400000, so both must change together.
         */
        const val MINUTE = 60_000L
        const val DAY = 86_400_000L
    }
}
