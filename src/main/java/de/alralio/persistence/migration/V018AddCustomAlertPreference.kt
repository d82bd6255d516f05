/*
 * Adds a custom_alert_enabled flag to push_notification_preferences; DEFAULT 1 lets existing rows
 * meet NOT NULL and leaves the alert on for each of them.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V018AddCustomAlertPreference : SqliteMigration {
    override val version: Int = 18

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE push_notification_preferences ADD COLUMN custom_alert_enabled INTEGER NOT NULL DEFAULT 1",
            )
        }
    }
}
