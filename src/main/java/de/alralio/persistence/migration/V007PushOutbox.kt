/*
 * Creates the push_outbox table, which holds one encrypted push per source event, recipient device
 * and push kind, along with its delivery state. Unlike earlier steps, the table and index have no
 * IF NOT EXISTS, so this step expects push_outbox to be absent.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V007PushOutbox : SqliteMigration {
    override val version = 7

    override fun migrate(connection: Connection) {
        // When foreign keys are enforced, deleting a server event also deletes its outbox rows. A
        // recipient device cannot be deleted while rows still point to it. The UNIQUE constraint
        // rejects a second row for the same event, device and kind.
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE push_outbox (
                    id TEXT PRIMARY KEY NOT NULL,
                    source_event_id TEXT NOT NULL REFERENCES server_events(id) ON DELETE CASCADE,
                    notification_id TEXT NOT NULL,
                    push_kind TEXT NOT NULL,
                    recipient_device_id TEXT NOT NULL REFERENCES paired_devices(id),
                    recipient_user_id TEXT NOT NULL,
                    apns_token TEXT NOT NULL,
                    apns_environment TEXT NOT NULL,
                    expires_at_epoch_millis INTEGER NOT NULL,
                    online_player_delivery TEXT NOT NULL,
                    encryption_version TEXT NOT NULL,
                    encryption_key_id INTEGER NOT NULL,
                    ephemeral_public_key_base64_url TEXT NOT NULL,
                    nonce_base64_url TEXT NOT NULL,
                    ciphertext_base64_url TEXT NOT NULL,
                    state TEXT NOT NULL,
                    enqueued_at_epoch_millis INTEGER NOT NULL,
                    UNIQUE(source_event_id, recipient_device_id, push_kind)
                )
                """.trimIndent(),
            )
            // state leads this index so rows in one state can be scanned by expiry and enqueue
            // time without a full table read.
            statement.execute(
                "CREATE INDEX idx_push_outbox_pending " +
                    "ON push_outbox(state, expires_at_epoch_millis, enqueued_at_epoch_millis)",
            )
        }
    }
}
