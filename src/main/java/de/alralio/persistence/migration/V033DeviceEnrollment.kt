/*
 * Prepares device enrollment. It records each paired device's last connection time, which is null
 * for existing devices. It also adds a per-user enrollment switch that defaults to enabled, and
 * enrollment public keys tied to a user with a revoked flag.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V033DeviceEnrollment : SqliteMigration {
    override val version = 33

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE paired_devices ADD COLUMN last_connected_at_epoch_millis INTEGER")
            statement.execute(
                "CREATE TABLE device_enrollment_policy (user_id TEXT PRIMARY KEY NOT NULL, enabled INTEGER NOT NULL DEFAULT 1)",
            )
            statement.execute(
                "CREATE TABLE device_enrollment_keys (public_key TEXT PRIMARY KEY NOT NULL, user_id TEXT NOT NULL, revoked INTEGER NOT NULL DEFAULT 0)",
            )
            // The key table is keyed by public key, so this index serves lookups of all keys owned
            // by one user.
            statement.execute("CREATE INDEX device_enrollment_keys_owner ON device_enrollment_keys(user_id)")
        }
    }
}
