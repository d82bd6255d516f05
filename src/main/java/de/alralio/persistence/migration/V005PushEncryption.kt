/*
 * Adds nullable columns to paired_devices for a push encryption key id and its public key.
 * Existing rows hold null in both.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V005PushEncryption : SqliteMigration {
    override val version = 5

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE paired_devices ADD COLUMN push_encryption_key_id INTEGER")
            statement.execute("ALTER TABLE paired_devices ADD COLUMN push_encryption_public_key TEXT")
        }
    }
}
