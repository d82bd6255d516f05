/*
 * Adds a client message id to private messages, left null for existing rows. It also creates a
 * table that records each send operation under its sender, device and client id, together with a
 * content fingerprint and the message it produced.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Send operations are keyed by sender, device and client message id so that retries can be
 * recognised; they are deleted together with their message.
 */
internal object V038PrivateMessageIdempotency : SqliteMigration {
    override val version = 38

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE private_messages ADD COLUMN client_message_id TEXT")
            // The composite primary key allows only one operation per sender, device and client
            // id. The cascade removes the operation when its message row is deleted.
            statement.execute(
                """
                CREATE TABLE private_message_send_operations (
                    sender_user_id TEXT NOT NULL,
                    sender_device_id TEXT NOT NULL,
                    client_message_id TEXT NOT NULL,
                    content_fingerprint TEXT NOT NULL,
                    message_id TEXT NOT NULL REFERENCES private_messages(id) ON DELETE CASCADE,
                    PRIMARY KEY(sender_user_id, sender_device_id, client_message_id)
                )
                """.trimIndent(),
            )
        }
    }
}
