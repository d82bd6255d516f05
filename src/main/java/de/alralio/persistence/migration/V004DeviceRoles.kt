/*
 * Adds a role column to both pairing_requests and paired_devices.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V004DeviceRoles : SqliteMigration {
    override val version = 4

    override fun migrate(connection: Connection) {
        // SQLite needs a default to add a NOT NULL column, so existing rows are filled with
        // 'USER'.
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE pairing_requests ADD COLUMN role TEXT NOT NULL DEFAULT 'USER'",
            )
            statement.execute(
                "ALTER TABLE paired_devices ADD COLUMN role TEXT NOT NULL DEFAULT 'USER'",
            )
        }
    }
}
