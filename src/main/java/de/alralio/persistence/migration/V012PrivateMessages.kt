/*
 * Adds private messages, encrypted per device, as schema version 12, and rebuilds push_outbox so a
 * push can come from either a server event or a private message. A message row holds the sender,
 * recipient and time. Each recipient device gets one envelope row with ciphertext for that
 * device's key. The outbox is rebuilt through rename, create, copy and drop, because SQLite's
 * ALTER TABLE cannot add a table CHECK constraint. Its indexes are then recreated, along with two
 * partial unique indexes that stop duplicate pushes per source, device and kind.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V012PrivateMessages : SqliteMigration {
    override val version: Int = 12

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE private_messages (
                    id TEXT PRIMARY KEY NOT NULL,
                    sender_user_id TEXT NOT NULL,
                    recipient_user_id TEXT NOT NULL,
                    sent_at_epoch_millis INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // ON DELETE CASCADE removes a message's envelopes with it when SQLite foreign key
            // enforcement is on. The primary key allows at most one envelope per message and
            // device.
            statement.execute(
                """
                CREATE TABLE private_message_envelopes (
                    message_id TEXT NOT NULL REFERENCES private_messages(id) ON DELETE CASCADE,
                    device_id TEXT NOT NULL REFERENCES paired_devices(id),
                    key_id INTEGER NOT NULL,
                    encryption_version TEXT NOT NULL,
                    ephemeral_public_key_base64_url TEXT NOT NULL,
                    nonce_base64_url TEXT NOT NULL,
                    ciphertext_base64_url TEXT NOT NULL,
                    PRIMARY KEY(message_id, device_id)
                )
                """.trimIndent()
            )
            // Sent time and id both sort descending, with id breaking ties within one millisecond,
            // giving a stable newest-first order per sender. The next index does the same per
            // recipient.
            statement.execute(
                "CREATE INDEX idx_private_messages_sender_time ON private_messages(sender_user_id, sent_at_epoch_millis DESC, id DESC)"
            )
            statement.execute(
                "CREATE INDEX idx_private_messages_recipient_time ON private_messages(recipient_user_id, sent_at_epoch_millis DESC, id DESC)"
            )
            // Serves envelope lookups by device, with message_id as the second key.
            statement.execute(
                "CREATE INDEX idx_private_message_envelopes_device_message ON private_message_envelopes(device_id, message_id)"
            )
            // This partial index covers only active devices that have a push encryption public
            // key, keyed by user.
            statement.execute(
                "CREATE INDEX idx_paired_devices_active_user_encryption ON paired_devices(user_id) WHERE revoked_at_epoch_millis IS NULL AND push_encryption_public_key IS NOT NULL"
            )
            // Renaming keeps the old rows, together with their indexes, under push_outbox_v11 so
            // the new table can take the name.
            statement.execute("ALTER TABLE push_outbox RENAME TO push_outbox_v11")
            // The CHECK requires exactly one of source_event_id and source_message_id to be set.
            // Deleting either source cascades to its pushes.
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
                    CHECK (
                        (source_event_id IS NOT NULL AND source_message_id IS NULL) OR
                        (source_event_id IS NULL AND source_message_id IS NOT NULL)
                    )
                )
                """.trimIndent()
            )
            // Every copied row becomes an event push because source_message_id is set to NULL, so
            // an old row with a NULL source_event_id would fail the CHECK and abort the statement.
            // Columns are named on both sides, so the copy does not depend on column order.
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
                SELECT id, source_event_id, NULL, notification_id, push_kind,
                       recipient_device_id, recipient_user_id, apns_token, apns_environment,
                       expires_at_epoch_millis, online_player_delivery, encryption_version,
                       encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
                       ciphertext_base64_url, state, enqueued_at_epoch_millis, attempt_count,
                       next_attempt_at_epoch_millis, delivered_at_epoch_millis,
                       suppressed_at_epoch_millis, expired_at_epoch_millis
                FROM push_outbox_v11
                """.trimIndent()
            )
            // Dropping the old table also drops the indexes that moved with it, such as
            // idx_push_outbox_due from version 8. That frees the index names used below, and
            // creating those indexes before this drop would fail with a name clash.
            statement.execute("DROP TABLE push_outbox_v11")
            statement.execute(
                "CREATE INDEX idx_push_outbox_pending ON push_outbox(state, expires_at_epoch_millis, enqueued_at_epoch_millis)"
            )
            statement.execute(
                "CREATE INDEX idx_push_outbox_due ON push_outbox(state, next_attempt_at_epoch_millis, expires_at_epoch_millis)"
            )
            // Allows at most one push per event, device and kind. Message pushes fall outside this
            // index because their source_event_id is NULL.
            statement.execute(
                "CREATE UNIQUE INDEX idx_push_outbox_event_source ON push_outbox(source_event_id, recipient_device_id, push_kind) WHERE source_event_id IS NOT NULL"
            )
            // Applies the same rule to message pushes, so the two sources are deduplicated
            // independently.
            statement.execute(
                "CREATE UNIQUE INDEX idx_push_outbox_message_source ON push_outbox(source_message_id, recipient_device_id, push_kind) WHERE source_message_id IS NOT NULL"
            )
        }
    }
}
