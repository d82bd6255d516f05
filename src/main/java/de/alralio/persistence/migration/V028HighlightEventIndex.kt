/*
 * Adds an index on server_events keyed by event_type, then occurrence time and id, both
 * descending. It matches newest-first scans of one event type, with id breaking ties between equal
 * times.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V028HighlightEventIndex : SqliteMigration {
    override val version = 28

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "CREATE INDEX idx_server_events_type_cursor " +
                    "ON server_events(event_type, occurred_at_epoch_millis DESC, id DESC)",
            )
        }
    }
}
