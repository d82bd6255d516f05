/*
 * Adds sender_username to chat_messages as schema version 15. Rows already stored get an empty
 * string, since a NOT NULL column added this way needs a default.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V015AddChatSenderUsername : SqliteMigration {
    override val version: Int = 15

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE chat_messages ADD COLUMN sender_username TEXT NOT NULL DEFAULT ''"
            )
        }
    }
}
