/*
 * Drops the stale timestamp from user_message_keys and the fingerprint from
 * private_message_send_operations using SQLite's ALTER TABLE DROP COLUMN.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V050DropUnusedMessageKeyColumns : SqliteMigration {
    override val version = 50

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE user_message_keys DROP COLUMN stale_at_epoch_millis")
            statement.execute("ALTER TABLE private_message_send_operations DROP COLUMN content_fingerprint")
        }
    }
}
