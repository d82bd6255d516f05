/*
 * Adds player_first_joined_enabled to push_notification_preferences and copies each row's
 * player_joined_enabled into it. A row with joins enabled (1) therefore ends up with first joins
 * enabled as well.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V030FirstJoinNotificationPreference : SqliteMigration {
    override val version = 30

    override fun migrate(connection: Connection) {
        // DEFAULT 0 lets the NOT NULL column be added to existing rows; the update below
        // overwrites it, so 0 remains only for rows inserted later without this column.
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE push_notification_preferences " +
                    "ADD COLUMN player_first_joined_enabled INTEGER NOT NULL DEFAULT 0",
            )
            // Seed the new first-join preference from the existing join preference.
            statement.executeUpdate(
                "UPDATE push_notification_preferences " +
                    "SET player_first_joined_enabled = player_joined_enabled",
            )
        }
    }
}
