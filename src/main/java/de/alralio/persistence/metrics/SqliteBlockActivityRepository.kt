/*
 * Stores per-player counts of broken and placed blocks in SQLite at two granularities, five-minute
 * intervals and whole days. It also records how many milliseconds of each day were actually
 * observed. appendIntervals writes both granularities and that coverage in one transaction, then
 * prunes old intervals and coverage, while append writes day rows only. snapshot stitches day rows
 * and interval rows into totals for a login window and adds 28 days of per-day history, the fully
 * covered days and each player's first recorded day. totals sums day rows over a range.
 */
package de.alralio.persistence.metrics

import de.alralio.application.server.metrics.BlockActivityRepositoryInterface
import de.alralio.application.server.metrics.BlockActivitySnapshot
import de.alralio.application.server.metrics.BlockActivityTotals
import de.alralio.application.server.metrics.LoginDeltaWindow
import de.alralio.domain.metrics.BlockActivityBucket
import de.alralio.domain.metrics.BlockActivityInterval
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase

class SqliteBlockActivityRepository(
    private val database: SqliteDatabase,
) : BlockActivityRepositoryInterface {
    /**
     * Rows that conflict on player and day have the new counts added to the stored ones, so
     * repeated appends accumulate. A negative count throws before executeBatch, so none of the
     * bound rows run.
     */
    override suspend fun append(buckets: List<BlockActivityBucket>) {
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO block_activity_days(player_id, day_start_epoch_millis, broken, placed) VALUES (?, ?, ?, ?)
                ON CONFLICT DO UPDATE SET broken = broken + excluded.broken, placed = placed + excluded.placed
                """.trimIndent(),
            ).use { statement ->
                buckets.forEach { bucket ->
                    require(bucket.broken >= 0 && bucket.placed >= 0)
                    statement.setString(1, bucket.playerId.value)
                    statement.setLong(2, bucket.dayStartEpochMillis)
                    statement.setLong(3, bucket.broken)
                    statement.setLong(4, bucket.placed)
                    statement.addBatch()
                }
                statement.executeBatch()
            }
        }
    }

    /**
     * Sums day rows whose start lies in [from, to). A day that starts before to is counted whole
     * even if it runs past to.
     */
    override suspend fun totals(playerId: UserId, fromEpochMillis: Long, toEpochMillis: Long): BlockActivityTotals =
        database.read { connection ->
            connection.prepareStatement(
                """
                SELECT COALESCE(SUM(broken), 0) AS broken, COALESCE(SUM(placed), 0) AS placed FROM block_activity_days
                WHERE player_id = ? AND day_start_epoch_millis >= ? AND day_start_epoch_millis < ?
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, playerId.value)
                statement.setLong(2, fromEpochMillis)
                statement.setLong(3, toEpochMillis)
                statement.executeQuery().use { rows ->
                    rows.next()
                    BlockActivityTotals(rows.getLong("broken"), rows.getLong("placed"))
                }
            }
        }

    /**
     * Each interval is added twice: once to its own five-minute row and once to the row of the day
     * that contains it. Day rows therefore hold rolled-up intervals as well as anything written
     * through append.
     */
    override suspend fun appendIntervals(
        buckets: List<BlockActivityInterval>,
        coveredFrom: Long,
        coveredTo: Long,
    ) {
        // Equal bounds are allowed and write no coverage rows.
        require(coveredTo >= coveredFrom)
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO block_activity_intervals VALUES (?, ?, ?, ?)
                ON CONFLICT DO UPDATE SET broken = broken + excluded.broken, placed = placed + excluded.placed
                """.trimIndent(),
            ).use { fine ->
                connection.prepareStatement(
                    """
                    INSERT INTO block_activity_days VALUES (?, ?, ?, ?)
                    ON CONFLICT DO UPDATE SET broken = broken + excluded.broken, placed = placed + excluded.placed
                    """.trimIndent(),
                ).use { daily ->
                    buckets.forEach { bucket ->
                        require(bucket.startEpochMillis % INTERVAL == 0L && bucket.broken >= 0 && bucket.placed >= 0)
                        // Interval starts must be multiples of INTERVAL: 600_000 passes and
                        // 650_000 throws. A bucket starting at DAY + 300_000 adds to the fine row
                        // at DAY + 300_000 and to the daily row at DAY.
                        listOf(fine to bucket.startEpochMillis, daily to dayStart(bucket.startEpochMillis)).forEach { (statement, start) ->
                            statement.setString(1, bucket.playerId.value)
                            statement.setLong(2, start)
                            statement.setLong(3, bucket.broken)
                            statement.setLong(4, bucket.placed)
                            statement.addBatch()
                        }
                    }
                    // Both batches run only after every bucket has passed the require check.
                    fine.executeBatch()
                    daily.executeBatch()
                }
            }
            // Record how much of each day the intervals cover, split at day boundaries.
            connection.prepareStatement(
                """
                INSERT INTO block_activity_coverage VALUES (?, ?)
                ON CONFLICT DO UPDATE SET covered_millis = MIN($DAY, covered_millis + excluded.covered_millis)
                """.trimIndent(),
            ).use { statement ->
                var start = coveredFrom
                // The covered range is cut at midnight. For example, from DAY - 600_000 to DAY +
                // 300_000 yields (0, 600_000) and then (DAY, 300_000). Because the upsert caps
                // each day at DAY, overlapping calls cannot push a day past full coverage.
                while (start < coveredTo) {
                    val day = dayStart(start)
                    val end = minOf(coveredTo, day + DAY)
                    statement.setLong(1, day)
                    statement.setLong(2, end - start)
                    statement.addBatch()
                    start = end
                }
                statement.executeBatch()
            }
            // Fine intervals are kept for a week, coverage for 90 days.
            connection.prepareStatement("DELETE FROM block_activity_intervals WHERE start_epoch_millis < ?").use { statement ->
                statement.setLong(1, coveredTo - 7 * DAY)
                // Retention is counted back from coveredTo, not from the wall clock. Day rows are
                // never pruned here.
                statement.executeUpdate()
            }
            connection.prepareStatement("DELETE FROM block_activity_coverage WHERE day_start_epoch_millis < ?").use { statement ->
                statement.setLong(1, dayStart(coveredTo - 90 * DAY))
                // Rounding down to the day start keeps the whole day that contains the 90-day
                // cutoff.
                statement.executeUpdate()
            }
        }
    }

    /**
     * Reads all four result sets inside a single database.transaction call.
     */
    override suspend fun snapshot(window: LoginDeltaWindow, nowEpochMillis: Long): BlockActivitySnapshot =
        database.transaction { connection ->
            // Before the split whole days are read, after it the fine intervals.
            val cutoff = nowEpochMillis - 7 * DAY
            // Rounds the seven-day cutoff up to the next midnight. With now = 10 * DAY + 3h, the
            // cutoff is 3 * DAY + 3h and split is 4 * DAY. A cutoff of exactly 3 * DAY keeps split
            // at 3 * DAY.
            val split = dayStart(cutoff).let { if (cutoff % DAY == 0L) it else it + DAY }
            val current = linkedMapOf<UserId, BlockActivityTotals>()
            connection.prepareStatement(
                """
                SELECT player_id, SUM(broken) AS broken, SUM(placed) AS placed FROM (
                    SELECT player_id, broken, placed FROM block_activity_days
                    WHERE day_start_epoch_millis >= ? AND day_start_epoch_millis + $DAY <= MIN(?, ?)
                    UNION ALL
                    SELECT player_id, broken, placed FROM block_activity_intervals
                    WHERE start_epoch_millis >= MAX(?, ?) AND start_epoch_millis < ?
                ) GROUP BY player_id
                """.trimIndent(),
            ).use { statement ->
                statement.setLong(1, window.fromEpochMillis)
                // A day row counts only if it starts at or after window.from and ends by both
                // split and window.to, so partial days are never taken from the daily table.
                statement.setLong(2, split)
                statement.setLong(3, window.toEpochMillis)
                // Intervals start at the later of split and window.from.
                statement.setLong(4, split)
                statement.setLong(5, window.fromEpochMillis)
                // window.to is floored to an interval start, so the interval it falls in is
                // excluded. With to at 12:07, intervals starting at 12:05 or later are dropped.
                statement.setLong(6, Math.floorDiv(window.toEpochMillis, INTERVAL) * INTERVAL)
                statement.executeQuery().use { rows ->
                    while (rows.next()) {
                        // Only players with at least one matching row appear in current.
                        current[UserId(rows.getString("player_id"))] =
                            BlockActivityTotals(rows.getLong("broken"), rows.getLong("placed"))
                    }
                }
            }
            // History covers the 28 whole days before the day that contains window.from.
            val endDay = dayStart(window.fromEpochMillis)
            val history = linkedMapOf<UserId, MutableMap<Long, BlockActivityTotals>>()
            val first = linkedMapOf<UserId, Long>()
            // First days are taken over the whole daily table, with no window applied.
            connection.prepareStatement("SELECT player_id, MIN(day_start_epoch_millis) AS first_day FROM block_activity_days GROUP BY player_id")
                .use { statement -> statement.executeQuery().use { rows ->
                    while (rows.next()) first[UserId(rows.getString("player_id"))] = rows.getLong("first_day")
                } }
            connection.prepareStatement("SELECT * FROM block_activity_days WHERE day_start_epoch_millis >= ? AND day_start_epoch_millis < ?").use { statement ->
                statement.setLong(1, endDay - 28 * DAY)
                statement.setLong(2, endDay)
                statement.executeQuery().use { rows ->
                    while (rows.next()) {
                        history.getOrPut(UserId(rows.getString("player_id"))) { linkedMapOf() }[rows.getLong("day_start_epoch_millis")] =
                            BlockActivityTotals(rows.getLong("broken"), rows.getLong("placed"))
                    }
                }
            }
            // A day counts as complete only when its coverage equals exactly DAY.
            val complete = linkedSetOf<Long>()
            connection.prepareStatement(
                "SELECT day_start_epoch_millis FROM block_activity_coverage WHERE covered_millis = $DAY AND day_start_epoch_millis >= ? AND day_start_epoch_millis < ?",
            ).use { statement ->
                statement.setLong(1, endDay - 28 * DAY)
                statement.setLong(2, endDay)
                statement.executeQuery().use { rows -> while (rows.next()) complete += rows.getLong(1) }
            }
            // The four maps and sets keep database row order because they are linked collections.
            BlockActivitySnapshot(current, history, complete, first)
        }

    /**
     * floorDiv rounds toward negative infinity, so -1 maps to -DAY rather than 0.
     */
    private fun dayStart(time: Long) = Math.floorDiv(time, DAY) * DAY

    private companion object {
        /**
         * Milliseconds in one day.
         */
        const val DAY = 86_400_000L
        /**
         * Five minutes in milliseconds, the width of one fine interval.
         */
        const val INTERVAL = 300_000L
    }
}
