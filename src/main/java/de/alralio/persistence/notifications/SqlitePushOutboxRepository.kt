/*
 * Stores the push notification outbox in SQLite. Rows wait in PENDING until they are moved to
 * DELIVERED, SUPPRESSED or EXPIRED, or rescheduled with a later attempt time. Every write filters
 * on state = 'PENDING', so a row leaves the pending state at most once, and repeated calls for the
 * same ids change nothing. markDelivered also adds per-kind delivery counts to push_delivery_usage
 * in the same transaction as the state change. All of this runs through the shared SqliteDatabase,
 * which also supplies the wakeup.
 */
package de.alralio.persistence.notifications

import de.alralio.application.notifications.outbox.PushOutboxRepositoryInterface
import de.alralio.application.notifications.outbox.PushOutboxWakeup
import de.alralio.application.push.OnlinePlayerDelivery
import de.alralio.application.push.PushEncryptedPayload
import de.alralio.application.push.PushNotificationKind
import de.alralio.application.push.PushOutboxDelivery
import de.alralio.application.security.devices.PushProvider
import de.alralio.application.security.devices.PushTargetEnvironment
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.Connection

class SqlitePushOutboxRepository(
    private val database: SqliteDatabase,
) : PushOutboxRepositoryInterface {
    /**
     * Maps each terminal state to its stored string and to the timestamp column it sets.
     * timestampColumn is interpolated directly into SQL, so only these fixed column names ever
     * reach the statement.
     */
    private enum class PushOutboxTerminalState(
        val databaseValue: String,
        val timestampColumn: String,
    ) {
        DELIVERED(
            databaseValue = "DELIVERED",
            timestampColumn = "delivered_at_epoch_millis",
        ),
        SUPPRESSED(
            databaseValue = "SUPPRESSED",
            timestampColumn = "suppressed_at_epoch_millis",
        ),
    }

    private companion object {
        /**
         * Upper bound for a single pending batch. pending rejects any limit outside 1..100.
         */
        const val MAXIMUM_PENDING_LIMIT = 100
    }

    /**
     * Returned straight from the database object; this repository never signals it itself.
     */
    val wakeup: PushOutboxWakeup
        get() = database.pushOutboxWakeup

    override suspend fun pending(
        nowEpochMillis: Long,
        limit: Int,
    ): List<PushOutboxDelivery> {
        // A limit of 0 or 101 throws IllegalArgumentException before any query runs.
        require(limit in 1..MAXIMUM_PENDING_LIMIT) {
            "The pending push-outbox limit must be between 1 and $MAXIMUM_PENDING_LIMIT."
        }
        // Due rows are those still pending, not yet expired (expiry strictly after now) and with
        // their next attempt time reached. They are ordered by schedule, then enqueue time, then
        // id, so ties come back in a stable order. A row whose expiry equals now is left out here
        // and is caught by markExpired, which uses <=.
        return database.read { connection ->
            connection.prepareStatement(
                """
                SELECT id, source_event_id, source_message_id, notification_id, push_kind, recipient_device_id, recipient_user_id,
                       push_provider, push_token, apns_environment, expires_at_epoch_millis, online_player_delivery,
                       encryption_version, encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
                       ciphertext_base64_url, enqueued_at_epoch_millis, attempt_count
                FROM push_outbox
                WHERE state = 'PENDING' AND expires_at_epoch_millis > ? AND next_attempt_at_epoch_millis <= ?
                ORDER BY next_attempt_at_epoch_millis, enqueued_at_epoch_millis, id
                LIMIT ?
                """.trimIndent(),
            ).use { statement ->
                statement.setLong(1, nowEpochMillis)
                // The same now value bounds both the expiry check and the attempt-time check.
                statement.setLong(2, nowEpochMillis)
                statement.setInt(3, limit)
                statement.executeQuery().use { results ->
                    buildList {
                        while (results.next()) {
                            // Enum columns are parsed with valueOf, so an unrecognised stored
                            // value throws and aborts the whole read. A SQL NULL in
                            // apns_environment yields a null environment.
                            add(
                                PushOutboxDelivery(
                                    id = results.getString("id"),
                                    sourceEventId = results.getString("source_event_id"),
                                    sourceMessageId = results.getString("source_message_id"),
                                    notificationId = results.getString("notification_id"),
                                    kind = PushNotificationKind.valueOf(results.getString("push_kind")),
                                    recipientDeviceId = results.getString("recipient_device_id"),
                                    recipientUserId = UserId(results.getString("recipient_user_id")),
                                    provider = PushProvider.valueOf(results.getString("push_provider")),
                                    pushToken = results.getString("push_token"),
                                    apnsEnvironment = results.getString("apns_environment")?.let(PushTargetEnvironment::valueOf),
                                    expiresAtEpochMillis = results.getLong("expires_at_epoch_millis"),
                                    onlinePlayerDelivery = OnlinePlayerDelivery.valueOf(results.getString("online_player_delivery")),
                                    encryptedPayload = PushEncryptedPayload(
                                        version = results.getString("encryption_version"),
                                        keyId = results.getLong("encryption_key_id"),
                                        ephemeralPublicKeyBase64Url = results.getString("ephemeral_public_key_base64_url"),
                                        nonceBase64Url = results.getString("nonce_base64_url"),
                                        ciphertextBase64Url = results.getString("ciphertext_base64_url"),
                                    ),
                                    enqueuedAtEpochMillis = results.getLong("enqueued_at_epoch_millis"),
                                    attemptCount = results.getInt("attempt_count"),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    override suspend fun markDelivered(
        deliveryIds: List<String>,
        deliveredAtEpochMillis: Long,
        quotaResetsAtEpochMillis: Long,
    ) {
        // An empty list returns at once and never builds an empty IN () clause.
        if (deliveryIds.isEmpty()) return
        // The usage insert must run before the state update because it counts only rows still
        // PENDING. After the update those rows would count as zero. Example: pending ids a and b
        // of kind X and c of kind Y add 2 to (reset, X) and 1 to (reset, Y), and ON CONFLICT sums
        // these into any existing counts. Ids that are already delivered add nothing.
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO push_delivery_usage (quota_resets_at_epoch_millis, push_kind, deliveries)
                SELECT ?, push_kind, COUNT(*) FROM push_outbox
                WHERE state = 'PENDING' AND id IN (${deliveryIds.placeholders()})
                GROUP BY push_kind
                ON CONFLICT (quota_resets_at_epoch_millis, push_kind) DO UPDATE SET deliveries = deliveries + excluded.deliveries
                """.trimIndent(),
            ).use { statement ->
                statement.setLong(1, quotaResetsAtEpochMillis)
                // Placeholder 1 holds the reset time, so ids start at 2; for example, [a, b] bind
                // to positions 2 and 3.
                deliveryIds.forEachIndexed { index, id -> statement.setString(index + 2, id) }
                statement.executeUpdate()
            }
            // Uses the connection-taking overload so the counting and the state change commit or
            // roll back together.
            updateState(
                connection = connection,
                deliveryIds = deliveryIds,
                state = PushOutboxTerminalState.DELIVERED,
                timestampEpochMillis = deliveredAtEpochMillis,
            )
        }
    }

    /**
     * Goes through the suspend overload, which opens its own transaction. Suppressed rows never
     * add to push_delivery_usage.
     */
    override suspend fun markSuppressed(
        deliveryIds: List<String>,
        suppressedAtEpochMillis: Long,
    ) {
        updateState(
            deliveryIds = deliveryIds,
            state = PushOutboxTerminalState.SUPPRESSED,
            timestampEpochMillis = suppressedAtEpochMillis,
        )
    }

    override suspend fun scheduleRetry(
        deliveryIds: List<String>,
        nextAttemptAtEpochMillis: Long,
    ) {
        // An empty list is a no-op.
        if (deliveryIds.isEmpty()) return
        // Raises attempt_count and moves the next attempt time for pending rows only. If a row is
        // pushed past its expiry, pending no longer returns it and markExpired will close it.
        database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE push_outbox SET attempt_count = attempt_count + 1, next_attempt_at_epoch_millis = ? " +
                    "WHERE state = 'PENDING' AND id IN (${deliveryIds.placeholders()})",
            ).use { statement ->
                statement.setLong(1, nextAttemptAtEpochMillis)
                deliveryIds.forEachIndexed { index, id -> statement.setString(index + 2, id) }
                statement.executeUpdate()
            }
        }
    }

    /**
     * Closes every pending row whose expiry is at or before now and stamps it with now. The id
     * list is not involved.
     */
    override suspend fun markExpired(nowEpochMillis: Long) {
        database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE push_outbox SET state = 'EXPIRED', expired_at_epoch_millis = ? " +
                    "WHERE state = 'PENDING' AND expires_at_epoch_millis <= ?",
            ).use { statement ->
                statement.setLong(1, nowEpochMillis)
                statement.setLong(2, nowEpochMillis)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Opens a transaction for callers that do not already hold a connection. An empty list returns
     * early.
     */
    private suspend fun updateState(
        deliveryIds: List<String>,
        state: PushOutboxTerminalState,
        timestampEpochMillis: Long,
    ) {
        if (deliveryIds.isEmpty()) return
        database.transaction { connection ->
            updateState(
                connection = connection,
                deliveryIds = deliveryIds,
                state = state,
                timestampEpochMillis = timestampEpochMillis,
            )
        }
    }

    /**
     * Runs on the caller's connection and transaction; both callers return on an empty list before
     * reaching it.
     */
    private fun updateState(
        connection: Connection,
        deliveryIds: List<String>,
        state: PushOutboxTerminalState,
        timestampEpochMillis: Long,
    ) {
        connection.prepareStatement(
            "UPDATE push_outbox SET state = ?, ${state.timestampColumn} = ? WHERE state = 'PENDING' " +
                "AND id IN (${deliveryIds.placeholders()})",
        ).use { statement ->
            statement.setString(1, state.databaseValue)
            statement.setLong(2, timestampEpochMillis)
            // Positions 1 and 2 are the state and the timestamp, so ids start at position 3.
            deliveryIds.forEachIndexed { index, id -> statement.setString(index + 3, id) }
            statement.executeUpdate()
        }
    }

    /**
     * Emits one "?" per element; three ids give "?,?,?".
     */
    private fun List<String>.placeholders(): String = indices.joinToString(",") { "?" }
}
