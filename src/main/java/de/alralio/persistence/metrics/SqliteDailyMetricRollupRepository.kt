/*
 * Stores one numeric value per fact id and server day in SQLite, and reads those values back.
 * Writes go through database.transaction and reads go through database.read, and each call
 * prepares and closes its own statement. Days are stored as LocalDate.toString text (ISO
 * yyyy-MM-dd), so for four-digit years, text comparison and ORDER BY on server_day follow calendar
 * order. Every read parses that text back with LocalDate.parse.
 */
package de.alralio.persistence.metrics

import de.alralio.application.server.metrics.DailyMetricRollupRepositoryInterface
import de.alralio.domain.metrics.DailyMetricRollup
import de.alralio.persistence.SqliteDatabase
import java.time.LocalDate

class SqliteDailyMetricRollupRepository(
    private val database: SqliteDatabase,
) : DailyMetricRollupRepositoryInterface {
    /**
     * Writing the same fact and day again replaces value and computed_at_epoch_millis in the
     * existing row. Recomputing a day therefore never creates a second row for it.
     */
    override suspend fun upsert(rollup: DailyMetricRollup) {
        database.transaction { connection ->
            connection.prepareStatement(
                "INSERT INTO daily_metric_rollups(fact_id, server_day, value, computed_at_epoch_millis) " +
                    "VALUES (?, ?, ?, ?) ON CONFLICT(fact_id, server_day) DO UPDATE SET " +
                    "value = excluded.value, computed_at_epoch_millis = excluded.computed_at_epoch_millis",
            ).use { statement ->
                statement.setString(1, rollup.factId)
                statement.setString(2, rollup.serverDay.toString())
                statement.setDouble(3, rollup.value)
                statement.setLong(4, rollup.computedAtEpochMillis)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Returns the newest stored day for the fact, or null when the fact has no rows yet.
     */
    override suspend fun latestRolledUpDay(factId: String): LocalDate? = database.read { connection ->
        connection.prepareStatement(
            "SELECT server_day FROM daily_metric_rollups WHERE fact_id = ? " +
                "ORDER BY server_day DESC LIMIT 1",
        ).use { statement ->
            statement.setString(1, factId)
            statement.executeQuery().use { rows ->
                if (rows.next()) {
                    LocalDate.parse(rows.getString("server_day"))
                } else {
                    null
                }
            }
        }
    }

    /**
     * Returns at most maxDays rows strictly before beforeDay, newest first. For example, with
     * maxDays 7 and rows for each of the last ten days, the seven days just before beforeDay come
     * back, and beforeDay itself is excluded.
     */
    override suspend fun recent(
        factId: String,
        beforeDay: LocalDate,
        maxDays: Int,
    ): List<DailyMetricRollup> = database.read { connection ->
        connection.prepareStatement(
            "SELECT server_day, value, computed_at_epoch_millis FROM daily_metric_rollups " +
                "WHERE fact_id = ? AND server_day < ? ORDER BY server_day DESC LIMIT ?",
        ).use { statement ->
            statement.setString(1, factId)
            statement.setString(2, beforeDay.toString())
            statement.setInt(3, maxDays)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        add(
                            DailyMetricRollup(
                                factId = factId,
                                serverDay = LocalDate.parse(rows.getString("server_day")),
                                value = rows.getDouble("value"),
                                computedAtEpochMillis = rows.getLong("computed_at_epoch_millis"),
                            ),
                        )
                    }
                }
            }
        }
    }
}
