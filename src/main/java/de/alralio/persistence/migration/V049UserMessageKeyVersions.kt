/*
 * Resets two columns that the version 50 migration drops. Every key version loses its stale
 * timestamp, and every send operation's fingerprint is overwritten.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V049UserMessageKeyVersions : SqliteMigration {
    override val version = 49

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            // Mark every user message key version as current again.
            statement.execute("UPDATE user_message_keys SET stale_at_epoch_millis = NULL")

            // Clear stored content fingerprints of send operations.
            statement.execute("UPDATE private_message_send_operations SET content_fingerprint = ''")
        }
    }
}
