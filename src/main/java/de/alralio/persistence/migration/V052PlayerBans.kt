/*
 * Creates player_bans, one row per ban. Ending a ban stamps its unban columns instead of deleting
 * the row, so the table keeps each user's ban history. The partial unique index allows at most one
 * open ban (no unban time) per user.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V052PlayerBans : SqliteMigration {
    override val version = 52

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE player_bans (
                    id TEXT PRIMARY KEY NOT NULL,
                    user_id TEXT NOT NULL,
                    player_name TEXT,
                    banned_at_epoch_millis INTEGER NOT NULL,
                    banned_by_user_id TEXT,
                    unbanned_at_epoch_millis INTEGER,
                    unbanned_by_user_id TEXT
                )
                """.trimIndent(),
            )
            statement.execute(
                "CREATE UNIQUE INDEX idx_player_bans_open_user ON player_bans(user_id) WHERE unbanned_at_epoch_millis IS NULL",
            )
            statement.execute(
                "CREATE INDEX idx_player_bans_user_history ON player_bans(user_id, banned_at_epoch_millis)",
            )
        }
    }
}
