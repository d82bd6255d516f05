/*
 * Creates server_event_audience, linking each server event to the users it targets. Each pair is
 * stored once, and rows are removed with their event through ON DELETE CASCADE.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V048ServerEventAudience : SqliteMigration {
    override val version = 48

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE server_event_audience (
                    event_id TEXT NOT NULL REFERENCES server_events(id) ON DELETE CASCADE,
                    user_id TEXT NOT NULL,
                    PRIMARY KEY(event_id, user_id)
                ) WITHOUT ROWID
                """.trimIndent(),
            )
        }
    }
}
