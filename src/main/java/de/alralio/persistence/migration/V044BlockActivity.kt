/*
 * Creates block_activity_days, holding broken and placed block counts per player per day. The
 * WITHOUT ROWID table is keyed by player, then day start, so one player's days sit together, and
 * CHECKs reject negative counts.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V044BlockActivity : SqliteMigration {
    override val version = 44

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                    CREATE TABLE block_activity_days (
                        player_id TEXT NOT NULL,
                        day_start_epoch_millis INTEGER NOT NULL,
                        broken INTEGER NOT NULL CHECK(broken >= 0),
                        placed INTEGER NOT NULL CHECK(placed >= 0),
                        PRIMARY KEY(player_id, day_start_epoch_millis)
                    ) WITHOUT ROWID
                """.trimIndent(),
            )
        }
    }
}
