/*
 * Adds two nullable columns to paired_devices to record when and why a device was revoked.
 * Existing rows get null in both.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V002DeviceRevocation : SqliteMigration {
    override val version = 2

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE paired_devices ADD COLUMN revoked_at_epoch_millis INTEGER")
            // This plain ALTER TABLE has no existence guard, so it fails if the column is already
            // there.
            statement.execute("ALTER TABLE paired_devices ADD COLUMN revocation_reason TEXT")
        }
    }
}
