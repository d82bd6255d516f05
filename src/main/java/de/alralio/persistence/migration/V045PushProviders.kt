/*
 * Moves push delivery from APNS-only to a provider plus token. paired_devices gets its token
 * column renamed and a push_provider column, existing tokens are tagged APNS, and the
 * active-target index is rebuilt over both. push_outbox is rebuilt by rename, create, copy and
 * drop, because SQLite's ALTER TABLE cannot add the new CHECK constraints. Each statement assumes
 * the schema left by the one before.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V045PushProviders : SqliteMigration {
    override val version = 45

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("DROP INDEX idx_paired_devices_active_apns_target")
            statement.execute("ALTER TABLE paired_devices RENAME COLUMN apns_token TO push_token")
            statement.execute("ALTER TABLE paired_devices ADD COLUMN push_provider TEXT")
            // Only rows holding a token are tagged; the rest keep a NULL provider.
            statement.execute("UPDATE paired_devices SET push_provider = 'APNS' WHERE push_token IS NOT NULL")
            // Uniqueness covers only unrevoked devices with a token, so a revoked device never
            // blocks reuse of the same provider and token pair.
            statement.execute(
                "CREATE UNIQUE INDEX idx_paired_devices_active_push_target ON paired_devices(push_provider, push_token) WHERE revoked_at_epoch_millis IS NULL AND push_token IS NOT NULL",
            )

            // Renamed rather than dropped so its rows can be copied into the new table below.
            statement.execute("ALTER TABLE push_outbox RENAME TO push_outbox_v44")
            // At most one of source_event_id and source_message_id may be set. APNS rows must
            // carry apns_environment, and FCM rows must not.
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
                        push_provider TEXT NOT NULL,
                        push_token TEXT NOT NULL,
                        apns_environment TEXT,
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
                        CHECK (NOT (source_event_id IS NOT NULL AND source_message_id IS NOT NULL)),
                        CHECK ((push_provider = 'APNS' AND apns_environment IS NOT NULL) OR (push_provider = 'FCM' AND apns_environment IS NULL))
                    )
                """.trimIndent(),
            )
            // Every old row is copied as APNS with apns_token as push_token. Each row therefore
            // needs a non-null token and apns_environment, or the NOT NULL and CHECK constraints
            // abort the insert. Attempt count and next attempt time carry over, so queued pushes
            // keep their retry schedule.
            statement.execute(
                """
                    INSERT INTO push_outbox(
                        id, source_event_id, source_message_id, notification_id, push_kind,
                        recipient_device_id, recipient_user_id, push_provider, push_token, apns_environment,
                        expires_at_epoch_millis, online_player_delivery, encryption_version,
                        encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
                        ciphertext_base64_url, state, enqueued_at_epoch_millis, attempt_count,
                        next_attempt_at_epoch_millis, delivered_at_epoch_millis,
                        suppressed_at_epoch_millis, expired_at_epoch_millis
                    )
                    SELECT id, source_event_id, source_message_id, notification_id, push_kind,
                           recipient_device_id, recipient_user_id, 'APNS', apns_token, apns_environment,
                           expires_at_epoch_millis, online_player_delivery, encryption_version,
                           encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
                           ciphertext_base64_url, state, enqueued_at_epoch_millis, attempt_count,
                           next_attempt_at_epoch_millis, delivered_at_epoch_millis,
                           suppressed_at_epoch_millis, expired_at_epoch_millis
                    FROM push_outbox_v44
                """.trimIndent(),
            )
            // Dropping the old table also drops its indexes, which is why all four are created
            // again below.
            statement.execute("DROP TABLE push_outbox_v44")
            // Both indexes lead with state, then expiry or next attempt time, for finding rows of
            // one state in time order.
            statement.execute("CREATE INDEX idx_push_outbox_pending ON push_outbox(state, expires_at_epoch_millis, enqueued_at_epoch_millis)")
            statement.execute("CREATE INDEX idx_push_outbox_due ON push_outbox(state, next_attempt_at_epoch_millis, expires_at_epoch_millis)")
            // Each event or message yields at most one push of a given kind per device; rows
            // without that source are left out of the index.
            statement.execute("CREATE UNIQUE INDEX idx_push_outbox_event_source ON push_outbox(source_event_id, recipient_device_id, push_kind) WHERE source_event_id IS NOT NULL")
            statement.execute("CREATE UNIQUE INDEX idx_push_outbox_message_source ON push_outbox(source_message_id, recipient_device_id, push_kind) WHERE source_message_id IS NOT NULL")
        }
    }
}
