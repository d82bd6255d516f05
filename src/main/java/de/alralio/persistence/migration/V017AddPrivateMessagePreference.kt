/*
 * Adds private message toggles as schema version 17. Existing user preferences default to 1,
 * meaning enabled. The override column is nullable with no default, so existing per-player
 * override rows get NULL.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V017AddPrivateMessagePreference : SqliteMigration {
    override val version: Int = 17

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE push_notification_preferences ADD COLUMN private_message_enabled INTEGER NOT NULL DEFAULT 1"
            )
            statement.execute(
                "ALTER TABLE push_player_notification_overrides ADD COLUMN private_message_enabled INTEGER"
            )
        }
    }
}
