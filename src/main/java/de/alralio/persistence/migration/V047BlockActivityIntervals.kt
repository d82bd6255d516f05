/*
 * Adds block activity tables finer than whole days. One holds per-player broken and placed counts
 * for each interval start; the other records how much of each day has recorded activity. The
 * interval key puts start time first, so time-range scans cover all players. The coverage cap of
 * 86400000 equals 24 × 60 × 60 × 1000 milliseconds.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V047BlockActivityIntervals : SqliteMigration {
    override val version = 47

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                    CREATE TABLE block_activity_intervals (
                        player_id TEXT NOT NULL,
                        start_epoch_millis INTEGER NOT NULL,
                        broken INTEGER NOT NULL CHECK(broken >= 0),
                        placed INTEGER NOT NULL CHECK(placed >= 0),
                        PRIMARY KEY(start_epoch_millis, player_id)
                    ) WITHOUT ROWID
                """.trimIndent(),
            )
            // Milliseconds of each day covered by recorded block activity, at most one full day.
            statement.execute(
                """
                    CREATE TABLE block_activity_coverage (
                        day_start_epoch_millis INTEGER PRIMARY KEY NOT NULL,
                        covered_millis INTEGER NOT NULL CHECK(covered_millis >= 0 AND covered_millis <= 86400000)
                    )
                """.trimIndent(),
            )
        }
    }
}
