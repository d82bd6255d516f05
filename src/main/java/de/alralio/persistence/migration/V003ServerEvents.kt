/*
 * Creates the server_events table and three indexes on it. Each event stores its type, time,
 * optional player and world fields, and a required details_json text column.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V003ServerEvents : SqliteMigration {
    override val version = 3

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE IF NOT EXISTS server_events (
                    id TEXT PRIMARY KEY NOT NULL,
                    event_type TEXT NOT NULL,
                    occurred_at_epoch_millis INTEGER NOT NULL,
                    player_id TEXT,
                    player_name TEXT,
                    world_name TEXT,
                    details_json TEXT NOT NULL
                )
                """.trimIndent(),
            )
            // This index covers time-range filters on occurrence time.
            statement.execute(
                "CREATE INDEX IF NOT EXISTS idx_server_events_occurred_at ON server_events(occurred_at_epoch_millis)",
            )
            // Sorting by time and then id, both descending, gives a stable newest-first order even
            // when two events share the same millisecond. That suits cursor-style paging.
            statement.execute(
                "CREATE INDEX IF NOT EXISTS idx_server_events_cursor ON server_events(occurred_at_epoch_millis DESC, id DESC)",
            )
            // This index lets queries filter events by event_type.
            statement.execute(
                "CREATE INDEX IF NOT EXISTS idx_server_events_type ON server_events(event_type)",
            )
        }
    }
}
