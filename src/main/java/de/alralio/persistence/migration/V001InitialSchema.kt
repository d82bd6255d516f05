/*
 * Creates the first tables for pairing requests, paired devices and chat messages, with their
 * indexes. Every statement uses IF NOT EXISTS, so the step also succeeds on a database where these
 * objects already exist.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V001InitialSchema : SqliteMigration {
    override val version = 1

    override fun migrate(connection: Connection) {
        // The UNIQUE constraint on secret_hash rejects a second pairing request with the same
        // hash. consumed_at_epoch_millis stays null until the request is used.
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE IF NOT EXISTS pairing_requests (
                    id TEXT PRIMARY KEY NOT NULL,
                    user_id TEXT NOT NULL,
                    secret_hash TEXT NOT NULL UNIQUE,
                    expires_at_epoch_millis INTEGER NOT NULL,
                    consumed_at_epoch_millis INTEGER
                )
                """.trimIndent(),
            )
            // secret_hash comes first in this index, so a lookup by hash can also filter on the
            // consumed and expiry columns without reading the table rows.
            statement.execute(
                "CREATE INDEX IF NOT EXISTS idx_pairing_requests_active " +
                    "ON pairing_requests(secret_hash, consumed_at_epoch_millis, expires_at_epoch_millis)",
            )
            // Later migrations add columns to paired_devices for revocation, role, push encryption
            // keys and push targets.
            statement.execute(
                """
                CREATE TABLE IF NOT EXISTS paired_devices (
                    id TEXT PRIMARY KEY NOT NULL,
                    user_id TEXT NOT NULL,
                    name TEXT NOT NULL,
                    public_key TEXT NOT NULL,
                    paired_at_epoch_millis INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // This index serves queries that list the devices belonging to one user.
            statement.execute(
                "CREATE INDEX IF NOT EXISTS idx_paired_devices_user_id ON paired_devices(user_id)",
            )
            // target_user_id is nullable, so a message does not need a specific target user.
            statement.execute(
                """
                CREATE TABLE IF NOT EXISTS chat_messages (
                    id TEXT PRIMARY KEY NOT NULL,
                    sender_id TEXT NOT NULL,
                    target_type TEXT NOT NULL,
                    target_user_id TEXT,
                    text TEXT NOT NULL,
                    sent_at_epoch_millis INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // This index lets queries order or range-filter messages by send time.
            statement.execute(
                "CREATE INDEX IF NOT EXISTS idx_chat_messages_sent_at ON chat_messages(sent_at_epoch_millis)",
            )
        }
    }
}
