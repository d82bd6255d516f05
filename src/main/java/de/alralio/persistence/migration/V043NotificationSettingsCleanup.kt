/*
 * Adds a plugin-update switch to push_notification_preferences, seeded from each user's
 * server-started setting. It also clears private-message overrides for users who disabled them
 * globally, then prunes override rows left empty.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V043NotificationSettingsCleanup : SqliteMigration {
    override val version = 43

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE push_notification_preferences ADD COLUMN plugin_update_enabled INTEGER NOT NULL DEFAULT 1",
            )
            // The ADD COLUMN default of 1 only fills existing rows, and this copy then replaces
            // it, so a user with server_started_enabled = 0 ends up with 0.
            statement.execute("UPDATE push_notification_preferences SET plugin_update_enabled = server_started_enabled")
            // Clear per-player private-message overrides for users who disabled private messages globally.
            statement.execute(
                "UPDATE push_player_notification_overrides SET private_message_enabled = NULL WHERE user_id IN (SELECT user_id FROM push_notification_preferences WHERE private_message_enabled = 0)",
            )
            // Runs after the nulling above so rows it emptied are removed too; a row with any
            // non-null column stays.
            statement.execute(
                "DELETE FROM push_player_notification_overrides WHERE player_joined_enabled IS NULL AND player_left_enabled IS NULL AND player_died_enabled IS NULL AND player_kicked_enabled IS NULL AND private_message_enabled IS NULL",
            )
        }
    }
}
