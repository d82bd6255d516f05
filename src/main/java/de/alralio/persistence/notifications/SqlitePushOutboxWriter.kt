/*
 * Queues encrypted push notifications as PENDING rows in push_outbox, with one statement per
 * delivery source: server events, private messages and custom alerts. Each insert is an INSERT ...
 * SELECT guarded by an EXISTS check against paired_devices. A row is written only while the
 * recipient device is still paired and unrevoked and has the same push target and encryption key
 * as the delivery. bindDelivery fills the parameter layout the three statements share, bindTarget
 * fills the three target columns, and both return the next free index to their caller.
 */
package de.alralio.persistence.notifications

import de.alralio.application.push.PushOutboxDelivery
import de.alralio.application.security.devices.PushTargetEnvironment

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Types

object SqlitePushOutboxWriter {
    /**
     * Takes 24 parameters: 17 for the row with source_message_id fixed to NULL, 6 for the device
     * match, and the push kind last. Non-admin devices pass the check only for the four player
     * join, leave, death and kick kinds, so other kinds reach admin devices only. Plain INSERT
     * means a constraint conflict raises an SQLException instead of being skipped.
     */
    private const val EVENT_DELIVERY_SQL = """
        INSERT INTO push_outbox(
            id, source_event_id, source_message_id, notification_id, push_kind, recipient_device_id, recipient_user_id,
            push_provider, push_token, apns_environment, expires_at_epoch_millis, online_player_delivery,
            encryption_version, encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
            ciphertext_base64_url, state, enqueued_at_epoch_millis
        )
        SELECT ?, ?, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?
        WHERE EXISTS (
            SELECT 1 FROM paired_devices
            WHERE id = ?
              AND user_id = ?
              AND revoked_at_epoch_millis IS NULL
              AND push_provider = ?
              AND push_token = ?
              AND apns_environment IS ?
              AND device_encryption_key_id = ?
              AND (role = 'ADMIN' OR ? IN ('PLAYER_JOINED', 'PLAYER_LEFT', 'PLAYER_DIED', 'PLAYER_KICKED'))
        )
        """

    /**
     * Takes 23 parameters with source_event_id fixed to NULL. There is no role filter here, and OR
     * IGNORE silently drops a row that hits a constraint conflict.
     */
    private const val PRIVATE_MESSAGE_DELIVERY_SQL = """
        INSERT OR IGNORE INTO push_outbox(
            id, source_event_id, source_message_id, notification_id, push_kind,
            recipient_device_id, recipient_user_id, push_provider, push_token, apns_environment,
            expires_at_epoch_millis, online_player_delivery, encryption_version,
            encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
            ciphertext_base64_url, state, enqueued_at_epoch_millis
        )
        SELECT ?, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?
        WHERE EXISTS (
            SELECT 1 FROM paired_devices
            WHERE id = ? AND user_id = ? AND revoked_at_epoch_millis IS NULL
              AND push_provider = ? AND push_token = ? AND apns_environment IS ? AND device_encryption_key_id = ?
        )
        """

    /**
     * Takes 22 parameters with both source columns NULL. The same device match applies, so the
     * affected-row count is 0 when the device check fails or the row is ignored, and 1 otherwise.
     */
    private const val CUSTOM_ALERT_DELIVERY_SQL = """
        INSERT OR IGNORE INTO push_outbox(
            id, source_event_id, source_message_id, notification_id, push_kind,
            recipient_device_id, recipient_user_id, push_provider, push_token, apns_environment,
            expires_at_epoch_millis, online_player_delivery, encryption_version,
            encryption_key_id, ephemeral_public_key_base64_url, nonce_base64_url,
            ciphertext_base64_url, state, enqueued_at_epoch_millis
        )
        SELECT ?, NULL, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?
        WHERE EXISTS (
            SELECT 1 FROM paired_devices
            WHERE id = ? AND user_id = ? AND revoked_at_epoch_millis IS NULL
              AND push_provider = ? AND push_token = ? AND apns_environment IS ? AND device_encryption_key_id = ?
        )
        """

    /**
     * The source event id must be set, or requireNotNull throws IllegalArgumentException before
     * the statement runs. When the device no longer matches, nothing is written and nothing is
     * reported.
     */
    fun insertForServerEvent(connection: Connection, delivery: PushOutboxDelivery) {
        connection.prepareStatement(EVENT_DELIVERY_SQL).use { statement ->
            val next = bindDelivery(statement, delivery, requireNotNull(delivery.sourceEventId))
            // The push kind is bound once more for the role check in the EXISTS clause.
            statement.setString(next, delivery.kind.name)
            statement.executeUpdate()
        }
    }

    /**
     * Requires sourceMessageId in the same way, and does not tell the caller whether a row was
     * written.
     */
    fun insertForPrivateMessage(connection: Connection, delivery: PushOutboxDelivery) {
        connection.prepareStatement(PRIVATE_MESSAGE_DELIVERY_SQL).use { statement ->
            bindDelivery(statement, delivery, requireNotNull(delivery.sourceMessageId))
            statement.executeUpdate()
        }
    }

    /**
     * Returns the executeUpdate count so the caller can tell whether the alert was queued for this
     * device.
     */
    fun insertForCustomAlert(connection: Connection, delivery: PushOutboxDelivery): Int =
        connection.prepareStatement(CUSTOM_ALERT_DELIVERY_SQL).use { statement ->
            bindDelivery(statement, delivery, null)
            statement.executeUpdate()
        }

    /**
     * Binds parameters in the shared order, with row values first and then the device match. With
     * a source id, indexes 1 to 17 are the row and 18 to 23 the match, and it returns 24. Without
     * one, the row takes 1 to 16, the match takes 17 to 22, and it returns 23.
     */
    private fun bindDelivery(
        statement: java.sql.PreparedStatement,
        delivery: PushOutboxDelivery,
        sourceId: String?,
    ): Int {
        var index = 1
        statement.setString(index++, delivery.id)
        // Only the event and message statements have a source id slot. Custom alerts skip it,
        // which moves every later index down by one.
        if (sourceId != null) statement.setString(index++, sourceId)
        statement.setString(index++, delivery.notificationId)
        statement.setString(index++, delivery.kind.name)
        statement.setString(index++, delivery.recipientDeviceId)
        statement.setString(index++, delivery.recipientUserId.value)
        index = bindTarget(statement, index, delivery)
        statement.setLong(index++, delivery.expiresAtEpochMillis)
        statement.setString(index++, delivery.onlinePlayerDelivery.name)
        statement.setString(index++, delivery.encryptedPayload.version)
        statement.setLong(index++, delivery.encryptedPayload.keyId)
        statement.setString(index++, delivery.encryptedPayload.ephemeralPublicKeyBase64Url)
        statement.setString(index++, delivery.encryptedPayload.nonceBase64Url)
        statement.setString(index++, delivery.encryptedPayload.ciphertextBase64Url)
        statement.setLong(index++, delivery.enqueuedAtEpochMillis)
        // This second binding of device, user and target feeds the EXISTS clause, so these values
        // must equal the ones inserted above.
        statement.setString(index++, delivery.recipientDeviceId)
        statement.setString(index++, delivery.recipientUserId.value)
        index = bindTarget(statement, index, delivery)
        // Compared with device_encryption_key_id, so a payload encrypted under any other key of
        // the device is not queued.
        statement.setLong(index++, delivery.encryptedPayload.keyId)
        // Next free index, where the event statement binds the push kind.
        return index
    }

    /**
     * Writes provider, token and APNs environment at start, start + 1 and start + 2, then returns
     * start + 3.
     */
    private fun bindTarget(
        statement: java.sql.PreparedStatement,
        start: Int,
        delivery: PushOutboxDelivery,
    ): Int {
        statement.setString(start, delivery.provider.name)
        statement.setString(start + 1, delivery.pushToken)
        val apnsEnvironment = delivery.apnsEnvironment
        // A missing environment is bound as SQL NULL, so `apns_environment IS ?` matches devices
        // whose column is NULL, rows that `=` would never match.
        if (apnsEnvironment != null) statement.setString(start + 2, apnsEnvironment.name) else statement.setNull(start + 2, Types.VARCHAR)
        return start + 3
    }

}
