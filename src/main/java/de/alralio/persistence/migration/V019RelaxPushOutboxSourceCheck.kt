/*
 * Rebuilds push_outbox for version 19 by renaming the old table, creating a new one, copying every
 * row, dropping the old table and then recreating the indexes. A rebuild is used because SQLite
 * cannot change a table's CHECK constraint in place. The steps depend on their order: the copy
 * needs both push_outbox_v18 and the new table to exist at once. The indexes come last, after
 * push_outbox_v18 and any index attached to it are gone, so the reused names cannot clash.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V019RelaxPushOutboxSourceCheck : SqliteMigration {
    override val version: Int = 19

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE push_outbox RENAME TO push_outbox_v18")
            // The CHECK permits at most one source per row: (NULL, NULL) and ('e1', NULL) pass,
            // and ('e1', 'm1') is rejected. ON DELETE CASCADE removes outbox rows whose event or
            // message is deleted, provided SQLite foreign-key enforcement is on.
            statement.execute(
                """
                CREATE TABLE push_outbox (
                    id TEXT PRIMARY KEY NOT NULL,
                    source_event_id TEXT REFERENCES server_events(id) ON DELETE CASCADE,
                    source_message_id TEXT REFERENCES private_messages(id) ON DELETE CASCADE,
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
                    attempt_count INTEGER NOT NULL DEFAULT 0,
                    next_attempt_at_epoch_millis INTEGER NOT NULL DEFAULT 0,
                    delivered_at_epoch_millis INTEGER,
                    suppressed_at_epoch_millis INTEGER,
                    expired_at_epoch_millis INTEGER,
                    CHECK (NOT (source_event_id IS NOT NULL AND source_message_id IS NOT NULL))
                )
                """.trimIndent(),
            )
            // Both column lists name the same columns in the same order, so values land by
            // position. attempt_count and next_attempt_at_epoch_millis are copied, so their
            // defaults do not reset them. A row that fails the new CHECK aborts the copy.
            statement.execute(
                """
                INSERT INTO push_outbox(
                    id, source_event_id, source_message_id, notification_id, push_kind,
                    recipient_device_id, recipient_user_id, apns_token, apns_environment,
                    expires_at_epoch_millis, online_player_delivery, encryption_version,
                    encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
                    ciphertext_base64_url, state, enqueued_at_epoch_millis, attempt_count,
                    next_attempt_at_epoch_millis, delivered_at_epoch_millis,
                    suppressed_at_epoch_millis, expired_at_epoch_millis
                )
                SELECT id, source_event_id, source_message_id, notification_id, push_kind,
                       recipient_device_id, recipient_user_id, apns_token, apns_environment,
                       expires_at_epoch_millis, online_player_delivery, encryption_version,
                       encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
                       ciphertext_base64_url, state, enqueued_at_epoch_millis, attempt_count,
                       next_attempt_at_epoch_millis, delivered_at_epoch_millis,
                       suppressed_at_epoch_millis, expired_at_epoch_millis
                FROM push_outbox_v18
                """.trimIndent(),
            )
            // The old data now lives only in the new push_outbox.
            statement.execute("DROP TABLE push_outbox_v18")
            // Both lookup indexes lead with state, so scans filtered by one state can then range
            // over the expiry, enqueue or next-attempt times.
            statement.execute("CREATE INDEX idx_push_outbox_pending ON push_outbox(state, expires_at_epoch_millis, enqueued_at_epoch_millis)")
            statement.execute("CREATE INDEX idx_push_outbox_due ON push_outbox(state, next_attempt_at_epoch_millis, expires_at_epoch_millis)")
            // These partial unique indexes allow one row per source, recipient device and
            // push_kind. A second row for event 'e1', device 'd1' and the same kind fails, but the
            // same event sent to another device is accepted. Rows without that source are left out
            // of the index.
            statement.execute("CREATE UNIQUE INDEX idx_push_outbox_event_source ON push_outbox(source_event_id, recipient_device_id, push_kind) WHERE source_event_id IS NOT NULL")
            statement.execute("CREATE UNIQUE INDEX idx_push_outbox_message_source ON push_outbox(source_message_id, recipient_device_id, push_kind) WHERE source_message_id IS NOT NULL")
        }
    }
}
