/*
 * Makes each active APNs token and environment pair belong to at most one paired device, as schema
 * version 11. Older duplicates lose their push target first. Pending pushes that no longer match
 * an active device's exact target are then suppressed. Only after that is the partial unique index
 * created, which would fail while duplicates remained.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V011UniquePushTargets : SqliteMigration {
    override val version: Int = 11

    override fun migrate(connection: Connection) {
        // A row is cleared when another active row has the same token and environment and ranks
        // newer. Ranking uses later push_registered_at (NULL counts as 0), then later paired_at,
        // then greater id. Example: registrations at 100 and 200 clear the row registered at 100.
        // Two NULL registrations fall back to pairing time.
        connection.createStatement().use { statement ->
            statement.execute(
                """
                UPDATE paired_devices AS older
                SET apns_token = NULL,
                    apns_environment = NULL,
                    push_registered_at_epoch_millis = NULL
                WHERE older.revoked_at_epoch_millis IS NULL
                  AND older.apns_token IS NOT NULL
                  AND EXISTS (
                      SELECT 1
                      FROM paired_devices AS newer
                      WHERE newer.revoked_at_epoch_millis IS NULL
                        AND newer.apns_token = older.apns_token
                        AND newer.apns_environment = older.apns_environment
                        AND (
                            COALESCE(newer.push_registered_at_epoch_millis, 0) > COALESCE(older.push_registered_at_epoch_millis, 0)
                            OR (
                                COALESCE(newer.push_registered_at_epoch_millis, 0) = COALESCE(older.push_registered_at_epoch_millis, 0)
                                AND (
                                    newer.paired_at_epoch_millis > older.paired_at_epoch_millis
                                    OR (newer.paired_at_epoch_millis = older.paired_at_epoch_millis AND newer.id > older.id)
                                )
                            )
                        )
                  )
                """.trimIndent()
            )
            // This runs after the clearing above, so pushes addressed to a device that was just
            // cleared also match here. strftime('%s') gives whole seconds, which are scaled to
            // milliseconds.
            statement.execute(
                """
                UPDATE push_outbox
                SET state = 'SUPPRESSED',
                    suppressed_at_epoch_millis = CAST(strftime('%s', 'now') AS INTEGER) * 1000
                WHERE state = 'PENDING'
                  AND NOT EXISTS (
                      SELECT 1
                      FROM paired_devices
                      WHERE id = push_outbox.recipient_device_id
                        AND revoked_at_epoch_millis IS NULL
                        AND apns_token = push_outbox.apns_token
                        AND apns_environment = push_outbox.apns_environment
                        AND push_encryption_key_id = push_outbox.encryption_key_id
                  )
                """.trimIndent()
            )
            statement.execute(
                "CREATE UNIQUE INDEX idx_paired_devices_active_apns_target ON paired_devices(apns_token, apns_environment) WHERE revoked_at_epoch_millis IS NULL AND apns_token IS NOT NULL"
            )
        }
    }
}
