/*
 * Adds a hide-from-history flag to paired devices. The default of 0 fills every existing row,
 * which is what lets the NOT NULL constraint hold for them.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Paired devices can be hidden from the device history; existing devices stay visible.
 */
internal object V034DeviceHistoryVisibility : SqliteMigration {
    override val version = 34

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE paired_devices ADD COLUMN hidden_from_history INTEGER NOT NULL DEFAULT 0",
            )
        }
    }
}
