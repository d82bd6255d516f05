/*
 * Adds an origin column to chat_messages as schema version 16. Every existing message is marked
 * MINECRAFT through the column default.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V016AddChatOrigin : SqliteMigration {
    override val version: Int = 16

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE chat_messages ADD COLUMN origin TEXT NOT NULL DEFAULT 'MINECRAFT'"
            )
        }
    }
}
