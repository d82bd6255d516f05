/*
 * Deletes every stored most_online_time rollup from daily_metric_rollups and adds a partial index
 * on server_events for per-player presence history.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V029PresenceHistoryIndex : SqliteMigration {
    override val version = 29

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "DELETE FROM daily_metric_rollups WHERE fact_id = 'most_online_time'",
            )
            // Only rows that have a player_id and one of the four first-join, join, leave or kick
            // types enter the index. Within each player they are ordered newest first, with id
            // breaking ties.
            statement.execute(
                "CREATE INDEX idx_server_events_presence_history " +
                    "ON server_events(player_id, occurred_at_epoch_millis DESC, id DESC) " +
                    "WHERE player_id IS NOT NULL AND event_type IN (" +
                    "'PLAYER_FIRST_JOINED', 'PLAYER_JOINED', 'PLAYER_LEFT', 'PLAYER_KICKED'" +
                    ")",
            )
        }
    }
}
