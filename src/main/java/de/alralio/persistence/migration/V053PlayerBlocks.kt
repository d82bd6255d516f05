/*
 * Creates player_blocks, one row per block of a player by an owner. Unblocking stamps the unblock
 * columns instead of deleting the row, so the table keeps the history. The partial unique index
 * allows at most one open block (no unblock time) per owner and blocked player.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V053PlayerBlocks : SqliteMigration {
    override val version = 53

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE player_blocks (
                    owner_user_id TEXT NOT NULL,
                    blocked_user_id TEXT NOT NULL,
                    blocked_at_epoch_millis INTEGER NOT NULL,
                    blocked_via TEXT NOT NULL,
                    unblocked_at_epoch_millis INTEGER,
                    unblocked_via TEXT
                )
                """.trimIndent(),
            )
            statement.execute(
                "CREATE UNIQUE INDEX idx_player_blocks_open_pair ON player_blocks(owner_user_id, blocked_user_id) WHERE unblocked_at_epoch_millis IS NULL",
            )
        }
    }
}
