/*
 * Creates daily_metric_rollups, which stores one REAL value per fact_id and server_day together
 * with the time it was computed. The composite key means a second plain insert for the same fact
 * and day fails instead of adding a row.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V024DailyMetricRollups : SqliteMigration {
    override val version = 24

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE daily_metric_rollups (
                    fact_id TEXT NOT NULL,
                    server_day TEXT NOT NULL,
                    value REAL NOT NULL,
                    computed_at_epoch_millis INTEGER NOT NULL,
                    PRIMARY KEY (fact_id, server_day)
                )
                """.trimIndent(),
            )
        }
    }
}
