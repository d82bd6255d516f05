/*
 * Moves private messages to per-user message keys. Existing messages, their send operations and
 * their queued pushes are discarded. private_messages is recreated with one encrypted body, plus
 * one key wrap per target in private_message_key_wraps. Devices lacking an encryption key are
 * removed and their key columns renamed. New tables hold each user's versioned public keys, device
 * acknowledgements of a version, and key versions wrapped for devices.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V046UserMessageKeys : SqliteMigration {
    override val version = 46

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            // Existing private messages and their queued pushes are discarded; the tables are recreated
            // with per-target key wraps.
            statement.execute("DELETE FROM push_outbox WHERE source_message_id IS NOT NULL")
            statement.execute("DELETE FROM private_message_send_operations")
            statement.execute("DROP TABLE private_message_envelopes")
            // Dropped only after the outbox rows that reference it through source_message_id were
            // deleted above.
            statement.execute("DROP TABLE private_messages")
            // origin may be NULL, APP or MINECRAFT; client_message_id is nullable and carries no
            // uniqueness here.
            statement.execute(
                """
                    CREATE TABLE private_messages (
                        id TEXT PRIMARY KEY NOT NULL,
                        sender_user_id TEXT NOT NULL,
                        recipient_user_id TEXT NOT NULL,
                        sent_at_epoch_millis INTEGER NOT NULL,
                        origin TEXT CHECK (origin IN ('APP', 'MINECRAFT')),
                        client_message_id TEXT,
                        body_encryption_version TEXT NOT NULL,
                        body_nonce_base64_url TEXT NOT NULL,
                        body_ciphertext_base64_url TEXT NOT NULL
                    )
                """.trimIndent(),
            )
            // Both indexes order by time, then id, descending, so newest-first paging stays stable
            // when timestamps tie.
            statement.execute("CREATE INDEX idx_private_messages_sender_time ON private_messages(sender_user_id, sent_at_epoch_millis DESC, id DESC)")
            statement.execute("CREATE INDEX idx_private_messages_recipient_time ON private_messages(recipient_user_id, sent_at_epoch_millis DESC, id DESC)")
            // Holds one wrap of the message key per target; deleting a message cascades to its
            // wraps.
            statement.execute(
                """
                    CREATE TABLE private_message_key_wraps (
                        message_id TEXT NOT NULL REFERENCES private_messages(id) ON DELETE CASCADE,
                        target TEXT NOT NULL,
                        ephemeral_public_key_base64_url TEXT NOT NULL,
                        nonce_base64_url TEXT NOT NULL,
                        ciphertext_base64_url TEXT NOT NULL,
                        PRIMARY KEY(message_id, target)
                    )
                """.trimIndent(),
            )
            // The primary key already serves lookups by message_id; this index serves lookups by
            // target.
            statement.execute(
                "CREATE INDEX idx_private_message_key_wraps_target ON private_message_key_wraps(target, message_id)",
            )

            // Devices without an encryption key are removed together with their queued pushes.
            statement.execute(
                "DELETE FROM push_outbox WHERE recipient_device_id IN (SELECT id FROM paired_devices WHERE push_encryption_public_key IS NULL OR push_encryption_key_id IS NULL)",
            )
            // Runs after the outbox cleanup because push_outbox.recipient_device_id references
            // paired_devices without ON DELETE CASCADE.
            statement.execute("DELETE FROM paired_devices WHERE push_encryption_public_key IS NULL OR push_encryption_key_id IS NULL")
            // Renamed after the NULL filter above, so every remaining device has both values.
            statement.execute("ALTER TABLE paired_devices RENAME COLUMN push_encryption_key_id TO device_encryption_key_id")
            statement.execute("ALTER TABLE paired_devices RENAME COLUMN push_encryption_public_key TO device_encryption_public_key")
            // A user can hold several positive key versions; the composite primary key makes
            // (user_id, version) the target of the foreign keys below.
            statement.execute(
                """
                    CREATE TABLE user_message_keys (
                        user_id TEXT NOT NULL,
                        version INTEGER NOT NULL CHECK (version > 0),
                        public_key_base64_url TEXT NOT NULL,
                        created_at_epoch_millis INTEGER NOT NULL,
                        stale_at_epoch_millis INTEGER,
                        PRIMARY KEY(user_id, version)
                    )
                """.trimIndent(),
            )
            // One acknowledgement per device per version, removed when either the device or that
            // user key version is deleted.
            statement.execute(
                """
                    CREATE TABLE user_message_key_acknowledgements (
                        device_id TEXT NOT NULL REFERENCES paired_devices(id) ON DELETE CASCADE,
                        user_id TEXT NOT NULL,
                        version INTEGER NOT NULL,
                        PRIMARY KEY(device_id, version),
                        FOREIGN KEY(user_id, version) REFERENCES user_message_keys(user_id, version) ON DELETE CASCADE
                    )
                """.trimIndent(),
            )
            // Indexes on (user_id, version) let cascades from user_message_keys and per-user
            // lookups avoid full scans.
            statement.execute(
                "CREATE INDEX idx_user_message_key_acknowledgements_user ON user_message_key_acknowledgements(user_id, version)",
            )
            // Keyed like the acknowledgements. created_by_device_id has no foreign key, so a grant
            // survives deletion of the device it names.
            statement.execute(
                """
                    CREATE TABLE user_message_key_grants (
                        device_id TEXT NOT NULL REFERENCES paired_devices(id) ON DELETE CASCADE,
                        user_id TEXT NOT NULL,
                        version INTEGER NOT NULL,
                        created_by_device_id TEXT NOT NULL,
                        ephemeral_public_key_base64_url TEXT NOT NULL,
                        nonce_base64_url TEXT NOT NULL,
                        ciphertext_base64_url TEXT NOT NULL,
                        PRIMARY KEY(device_id, version),
                        FOREIGN KEY(user_id, version) REFERENCES user_message_keys(user_id, version) ON DELETE CASCADE
                    )
                """.trimIndent(),
            )
            statement.execute(
                "CREATE INDEX idx_user_message_key_grants_user ON user_message_key_grants(user_id, version)",
            )
        }
    }
}
