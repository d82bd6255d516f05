/*
 * Keeps one sync-state row (id = 1) for offline alerts and chooses the admin devices that should
 * receive them. pending reads that row and, unless it is forced or held back, returns the current
 * revision, the eligible recipients and the attempt count. The caller then reports the result
 * through acknowledge or retry. Both match on the revision, so a revision that changed in the
 * meantime is left alone. stopPushesAccepted separately checks how far a stop event's pushes in
 * the push outbox have been delivered.
 */
package de.alralio.persistence.notifications

import de.alralio.application.notifications.outbox.OfflineAlertRecipient
import de.alralio.application.notifications.outbox.OfflineAlertSnapshot
import de.alralio.application.security.devices.PushProvider
import de.alralio.persistence.SqliteDatabase

class SqliteOfflineAlertSync(private val database: SqliteDatabase) {
    data class Pending(val snapshot: OfflineAlertSnapshot, val attemptCount: Int)

    /**
     * Both queries run in one transaction, so the revision and the recipient list come from the
     * same state. check throws if row 1 is missing. Example: next_attempt_at 5000 with now 4000
     * returns null, and so does an acknowledged revision synced one hour (3_600_000 ms) ago.
     */
    suspend fun pending(runtimeId: String, now: Long, force: Boolean): Pending? = database.transaction { connection ->
        val state = connection.createStatement().use { statement ->
            statement.executeQuery("SELECT * FROM offline_alert_sync WHERE id = 1").use { row ->
                check(row.next())
                val revision = row.getLong("revision")
                // Skip while backing off, or while the current revision was acknowledged within the last day.
                if (!force && (row.getLong("next_attempt_at") > now ||
                        revision == row.getLong("acknowledged_revision") && now - row.getLong("synced_at") < 86_400_000)) return@transaction null
                // The revision goes into the snapshot, and the attempt count lets the caller size
                // its next backoff.
                revision to row.getInt("attempt_count")
            }
        }
        /**
         * A role in user_roles overrides the device's own role, and a missing preferences row
         * counts as enabled. An empty result still yields a Pending with no recipients.
         */
        val recipients = connection.createStatement().use { statement ->
            statement.executeQuery(
                """
                SELECT d.id, d.push_provider, d.push_token, d.apns_environment, d.device_encryption_key_id, d.device_encryption_public_key
                FROM paired_devices d
                LEFT JOIN user_roles r ON r.user_id = d.user_id
                LEFT JOIN push_notification_preferences p ON p.user_id = d.user_id
                WHERE COALESCE(r.role, d.role) = 'ADMIN' AND d.revoked_at_epoch_millis IS NULL
                  AND d.approved_at_epoch_millis IS NOT NULL AND COALESCE(p.server_unreachable_enabled, 1) = 1
                  AND d.push_token IS NOT NULL AND d.device_encryption_key_id IS NOT NULL
                  AND d.device_encryption_public_key IS NOT NULL
                ORDER BY d.id
                """.trimIndent(),
            ).use { rows ->
                buildList {
                    while (rows.next()) {
                        // PushProvider.valueOf throws on an unknown stored name, which fails the
                        // whole transaction. A stored SANDBOX environment is reported as
                        // DEVELOPMENT, and null stays null.
                        add(
                            OfflineAlertRecipient(
                                rows.getString(1),
                                PushProvider.valueOf(rows.getString(2)),
                                rows.getString(3),
                                rows.getString(4)?.let { environment -> if (environment == "SANDBOX") "DEVELOPMENT" else environment },
                                rows.getLong(5),
                                rows.getString(6),
                            ),
                        )
                    }
                }
            }
        }
        Pending(
            OfflineAlertSnapshot(
                runtimeId,
                state.first,
                recipients,
            ),
            state.second,
        )
    }

    /**
     * Returns the number of rows updated, which is 0 when the revision has moved on. Setting
     * synced_at starts the one-day quiet window, and the backoff fields are cleared.
     */
    suspend fun acknowledge(revision: Long, now: Long): Int? = database.transaction { connection ->
        connection.prepareStatement(
            "UPDATE offline_alert_sync SET acknowledged_revision = ?, synced_at = ?, attempt_count = 0, next_attempt_at = 0 WHERE id = 1 AND revision = ?",
        ).use { it.setLong(1, revision); it.setLong(2, now); it.setLong(3, revision); it.executeUpdate() }
    }

    /**
     * The attempt count grows by one and the caller supplies the next attempt time. Nothing
     * changes if the revision has moved on.
     */
    suspend fun retry(revision: Long, nextAttemptAt: Long): Int? = database.transaction { connection ->
        connection.prepareStatement(
            "UPDATE offline_alert_sync SET attempt_count = attempt_count + 1, next_attempt_at = ? WHERE id = 1 AND revision = ?",
        ).use { it.setLong(1, nextAttemptAt); it.setLong(2, revision); it.executeUpdate() }
    }

    /** True when no push for the event is still undelivered and every eligible admin device has received it. */
    suspend fun stopPushesAccepted(eventId: String): Boolean = database.read { connection ->
        connection.prepareStatement(
            """
            SELECT (SELECT COUNT(*) FROM push_outbox WHERE source_event_id = ? AND state <> 'DELIVERED') +
                (SELECT COUNT(*) FROM paired_devices d
                 LEFT JOIN user_roles r ON r.user_id = d.user_id
                 LEFT JOIN push_notification_preferences p ON p.user_id = d.user_id
                 WHERE COALESCE(r.role, d.role) = 'ADMIN' AND d.revoked_at_epoch_millis IS NULL
                   AND d.approved_at_epoch_millis IS NOT NULL AND COALESCE(p.server_unreachable_enabled, 1) = 1
                   AND COALESCE(p.server_stopped_enabled, 1) = 1 AND d.push_token IS NOT NULL
                   AND d.device_encryption_public_key IS NOT NULL
                   AND NOT EXISTS (SELECT 1 FROM push_outbox o WHERE o.source_event_id = ?
                       AND o.recipient_device_id = d.id AND o.state = 'DELIVERED'))
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, eventId)
            // The same event id is bound twice: once for undelivered outbox rows, and once for the
            // per-device check for a delivered row.
            statement.setString(2, eventId)
            // The two counts are added together. Example: 1 undelivered push plus 0 unreached
            // devices gives 1, so the result is false. Eligibility here also requires
            // server_stopped_enabled but not an encryption key id.
            statement.executeQuery().use { it.next(); it.getInt(1) == 0 }
        }
    }
}
