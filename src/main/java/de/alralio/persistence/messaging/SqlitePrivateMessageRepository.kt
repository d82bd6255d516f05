/*
 * Stores end-to-end encrypted private messages in SQLite and reads them back for one device at a
 * time. Each message row holds a single encrypted body, and separate wrap rows hold that body's
 * key, wrapped once for each user key version or device allowed to read it. Writes go through
 * appendOnce in one transaction that prunes unused key versions, returns an earlier copy of a
 * retried send, checks that every wrap targets a current key, then inserts the message, wraps,
 * push outbox rows and send record. Reads use preferredWrap and bindPreferredWrap together to
 * choose, per message, the one wrap the caller can open, ranked by the order of readableTargets.
 */
package de.alralio.persistence.messaging

import de.alralio.application.privatemessaging.MessageKeysChangedException
import de.alralio.application.privatemessaging.PrivateMessageAppendResult
import de.alralio.application.privatemessaging.PrivateMessageRepositoryInterface
import de.alralio.application.privatemessaging.PrivateMessageSendIdentity
import de.alralio.application.push.PushOutboxDelivery
import de.alralio.domain.messaging.ChatMessageOrigin
import de.alralio.domain.messaging.EncryptedMessageBody
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.MessageKeyWrap
import de.alralio.domain.messaging.PrivateConversation
import de.alralio.domain.messaging.PrivateMessage
import de.alralio.domain.messaging.PrivateMessageForDevice
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import de.alralio.persistence.notifications.SqlitePushOutboxWriter

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * All reads run inside database.read and all writes inside database.transaction, so each method
 * sees one connection for all of its statements.
 */
class SqlitePrivateMessageRepository(
    private val database: SqliteDatabase,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) : PrivateMessageRepositoryInterface {
    override suspend fun append(
        message: PrivateMessage,
        body: EncryptedMessageBody,
        wraps: List<MessageKeyWrap>,
        pushDeliveries: List<PushOutboxDelivery>,
    ) {
        // Passing a null identity skips both the retry lookup and the send-record insert, and the
        // PrivateMessageAppendResult is dropped.
        appendOnce(message, body, wraps, pushDeliveries, null)
    }

    override suspend fun findSent(
        identity: PrivateMessageSendIdentity,
        readableTargets: List<MessageKeyTarget>,
    ): PrivateMessageForDevice? = database.read { findSent(it, identity, readableTargets) }

    /**
     * The afterCommit callback signals the push outbox wakeup only when pushDeliveries is
     * non-empty; the body never calls it directly.
     */
    override suspend fun appendOnce(
        message: PrivateMessage,
        body: EncryptedMessageBody,
        wraps: List<MessageKeyWrap>,
        pushDeliveries: List<PushOutboxDelivery>,
        identity: PrivateMessageSendIdentity?,
        senderReadableTargets: List<MessageKeyTarget>,
    ): PrivateMessageAppendResult = database.transaction(afterCommit = { if (pushDeliveries.isNotEmpty()) database.pushOutboxWakeup.signal() }) { connection ->
        if (identity != null) {
            // The send identity must describe this very message, or the send record written below
            // would map one client message id to a different message's id.
            require(
                message.senderUserId == identity.senderUserId &&
                    message.clientMessageId == identity.clientMessageId,
            )
        }
        // Drop older key versions that no stored wrap still refers to.
        pruneUnusedKeyVersions(connection)
        // The retry lookup runs before the key check, so a repeated send returns the stored copy
        // with inserted = false even if keys changed since the first attempt; with empty
        // senderReadableTargets the lookup always returns null.
        if (identity != null) {
            val existing = findSent(connection, identity, senderReadableTargets)
            if (existing != null) return@transaction PrivateMessageAppendResult(existing, inserted = false)
        }
        // Any wrap aimed at a superseded user key version or a revoked or unknown device throws
        // MessageKeysChangedException before anything is inserted.
        if (!wrapTargetsCurrent(connection, wraps)) throw MessageKeysChangedException()
        // With INSERT OR IGNORE, a conflicting row is skipped without an error, and the wraps and
        // push rows below are still inserted.
        connection.prepareStatement(
            """
            INSERT OR IGNORE INTO private_messages(
                id, sender_user_id, recipient_user_id, sent_at_epoch_millis, origin, client_message_id,
                body_encryption_version, body_nonce_base64_url, body_ciphertext_base64_url
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { insert ->
            insert.setString(1, message.id)
            insert.setString(2, message.senderUserId.value)
            insert.setString(3, message.recipientUserId.value)
            insert.setLong(4, message.sentAtEpochMillis)
            // Origin is stored by its enum name or as NULL, and toPrivateMessageForDevice turns it
            // back with valueOf.
            insert.setString(5, message.origin?.name)
            insert.setString(6, message.clientMessageId)
            insert.setString(7, body.version)
            insert.setString(8, body.nonceBase64Url)
            insert.setString(9, body.ciphertextBase64Url)
            insert.executeUpdate()
        }
        // Wraps are written under the message id, which is how findSent, conversations,
        // lockedTargets and history join them back to the message.
        wraps.forEach { connection.insertWrap(message.id, it) }
        pushDeliveries.forEach { SqlitePushOutboxWriter.insertForPrivateMessage(connection, it) }
        if (identity != null) {
            // The send record maps sender user, sender device and client message id to the stored
            // message id, which is the key the private findSent joins on.
            connection.prepareStatement(
                "INSERT INTO private_message_send_operations(sender_user_id, sender_device_id, client_message_id, message_id) VALUES (?, ?, ?, ?)",
            ).use { insert ->
                insert.setString(1, identity.senderUserId.value)
                insert.setString(2, identity.senderDeviceId)
                insert.setString(3, identity.clientMessageId)
                insert.setString(4, message.id)
                insert.executeUpdate()
            }
        }
        PrivateMessageAppendResult(message = null, inserted = true)
    }

    /**
     * Looks up an earlier send by its identity and returns it joined to the best wrap among
     * readableTargets, or null.
     */
    private fun findSent(
        connection: Connection,
        identity: PrivateMessageSendIdentity,
        readableTargets: List<MessageKeyTarget>,
    ): PrivateMessageForDevice? {
        // With no targets, preferredWrap would produce a CASE with no WHEN branch, which is not
        // valid SQL, so an empty list returns null first.
        if (readableTargets.isEmpty()) return null
        // The subquery's placeholders come before the WHERE placeholders in the SQL text, so they
        // are bound first; with two targets they take indexes 1 to 4 and the identity takes 5 to
        // 7.
        val selectedWrap = preferredWrap(readableTargets)
        return connection.prepareStatement(
            """
            SELECT m.*, w.target, w.ephemeral_public_key_base64_url, w.nonce_base64_url, w.ciphertext_base64_url
            FROM private_message_send_operations o
            JOIN private_messages m ON m.id = o.message_id
            JOIN private_message_key_wraps w ON w.message_id = m.id AND w.target = $selectedWrap
            WHERE o.sender_user_id = ? AND o.sender_device_id = ? AND o.client_message_id = ?
            """.trimIndent(),
        ).use { statement ->
            var parameter = bindPreferredWrap(statement, 1, readableTargets)
            statement.setString(parameter++, identity.senderUserId.value)
            statement.setString(parameter++, identity.senderDeviceId)
            statement.setString(parameter, identity.clientMessageId)
            // Only the first row is read; the inner join on the chosen wrap means no row comes
            // back when the message has no wrap for any readable target.
            statement.executeQuery().use { result -> if (result.next()) result.toPrivateMessageForDevice() else null }
        }
    }

    /**
     * Lists one entry per peer, newest activity first, paged backwards by a cursor of activity
     * time and a tie-break id.
     */
    override suspend fun conversations(
        userId: UserId,
        readableTargets: List<MessageKeyTarget>,
        beforeSentAtEpochMillis: Long?,
        beforeMessageId: String?,
        limit: Int,
        sourceTargets: Set<MessageKeyTarget.User>,
        includeLockedHistory: Boolean,
    ): List<PrivateConversation> {
        // The cursor time and cursor id must both be given or both be null.
        beforeSentAtEpochMillis.requireCursor(beforeMessageId)
        if (readableTargets.isEmpty()) return emptyList()
        // When locked history is included, the tie-break column is peer_user_id, so
        // activityId then holds a peer user id rather than a message id.
        val cursorId = if (includeLockedHistory) "peer_user_id" else "id"
        val cursorCondition = if (beforeSentAtEpochMillis == null) {
            ""
        } else {
            "AND (activity_at < ? OR (activity_at = ? AND $cursorId < ?))"
        }
        // With source targets, a message without a readable wrap still counts when it has a wrap
        // for one of them; such rows keep target NULL from the LEFT JOIN and get activity_at 0.
        val sourceCondition = if (sourceTargets.isEmpty()) {
            ""
        } else {
            "OR EXISTS (SELECT 1 FROM private_message_key_wraps source " +
                "WHERE source.message_id = m.id AND source.target IN (${sourceTargets.joinToString(",") { "?" }}))"
        }
        // The CTE drops incoming messages sent at or after the user's still-active block of that
        // sender. The ranking then keeps one row per peer, readable messages first because (target
        // IS NULL) sorts 0 before 1, then newest and highest id. The cursor filter applies after
        // ranking, so it compares each peer's chosen row.
        val sql =
            """
            WITH participant_messages AS (
                SELECT m.*,
                       CASE WHEN w.target IS NULL THEN 0 ELSE m.sent_at_epoch_millis END AS activity_at,
                       CASE WHEN m.sender_user_id = ? THEN m.recipient_user_id ELSE m.sender_user_id END AS peer_user_id,
                       w.target, w.ephemeral_public_key_base64_url, w.nonce_base64_url, w.ciphertext_base64_url
                FROM private_messages m
                LEFT JOIN private_message_key_wraps w ON w.message_id = m.id AND w.target = ${preferredWrap(readableTargets)}
                WHERE (m.sender_user_id = ? OR m.recipient_user_id = ?)
                    AND (w.target IS NOT NULL $sourceCondition)
                    AND NOT (m.recipient_user_id = ? AND EXISTS (SELECT 1 FROM player_blocks b WHERE b.owner_user_id = m.recipient_user_id AND b.blocked_user_id = m.sender_user_id AND b.unblocked_at_epoch_millis IS NULL AND m.sent_at_epoch_millis >= b.blocked_at_epoch_millis))
            ), ranked AS (
                SELECT *, ROW_NUMBER() OVER (PARTITION BY peer_user_id ORDER BY (target IS NULL), sent_at_epoch_millis DESC, id DESC) AS row_number
                FROM participant_messages
            )
            SELECT r.*, COALESCE(p.username, r.peer_user_id) AS peer_username
            FROM ranked r
            LEFT JOIN known_players p ON p.player_id = r.peer_user_id
            WHERE r.row_number = 1 $cursorCondition
            ORDER BY r.activity_at DESC, r.$cursorId DESC
            LIMIT ?
            """.trimIndent()

        return database.read { connection ->
            connection.prepareStatement(sql).use { statement ->
                var parameter = 1
                // The binding order follows the SQL text. With two readable targets, one source
                // target and a cursor: 1 is the peer CASE, 2 to 5 the wrap subquery, 6 and 7 the
                // participant check, 8 the source list, 9 the block check, 10 to 12 the cursor and
                // 13 the limit.
                statement.setString(parameter++, userId.value)
                parameter = bindPreferredWrap(statement, parameter, readableTargets)
                statement.setString(parameter++, userId.value)
                statement.setString(parameter++, userId.value)
                sourceTargets.forEach { statement.setString(parameter++, it.canonical) }
                statement.setString(parameter++, userId.value)
                if (beforeSentAtEpochMillis != null) {
                    statement.setLong(parameter++, beforeSentAtEpochMillis)
                    statement.setLong(parameter++, beforeSentAtEpochMillis)
                    statement.setString(parameter++, requireNotNull(beforeMessageId))
                }
                statement.setInt(parameter, limit)
                statement.executeQuery().use { result ->
                    buildList {
                        while (result.next()) {
                            add(
                                PrivateConversation(
                                    peerUserId = UserId(result.getString("peer_user_id")),
                                    peerUsername = result.getString("peer_username"),
                                    latestMessage = if (result.getString("target") != null) {
                                        result.toPrivateMessageForDevice()
                                    } else {
                                        null
                                    },
                                    activityAt = result.getLong("activity_at"),
                                    activityId = result.getString(cursorId),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the caller's own user-key targets found on wraps of messages between the two users
     * that have no wrap for any readable target.
     */
    override suspend fun lockedTargets(
        userId: UserId,
        peerUserId: UserId,
        readableTargets: List<MessageKeyTarget>,
    ): Set<MessageKeyTarget.User> {
        if (readableTargets.isEmpty()) return emptySet()
        val sql = """
            SELECT DISTINCT locked.target
            FROM private_messages m
            JOIN private_message_key_wraps locked ON locked.message_id = m.id
            WHERE ((m.sender_user_id = ? AND m.recipient_user_id = ?)
                OR (m.sender_user_id = ? AND m.recipient_user_id = ?))
                AND locked.target LIKE 'user:%'
                AND ${preferredWrap(readableTargets)} IS NULL
        """.trimIndent()
        return database.read { connection ->
            connection.prepareStatement(sql).use { statement ->
                var parameter = 1
                statement.setString(parameter++, userId.value)
                statement.setString(parameter++, peerUserId.value)
                statement.setString(parameter++, peerUserId.value)
                statement.setString(parameter++, userId.value)
                // The preferred-wrap placeholders come last in this SQL text, so they are bound
                // after the four user ids.
                bindPreferredWrap(statement, parameter, readableTargets)
                statement.executeQuery().use { result ->
                    buildSet {
                        while (result.next()) {
                            val target = MessageKeyTarget.parse(result.getString("target"))
                            // Wraps for the peer's own keys match the query too, and this check
                            // keeps only targets belonging to userId.
                            if (target is MessageKeyTarget.User && target.userId == userId) add(target)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns messages between the two users, newest first, each joined to its best readable wrap;
     * messages without one are left out by the inner join.
     */
    override suspend fun history(
        userId: UserId,
        readableTargets: List<MessageKeyTarget>,
        peerUserId: UserId,
        beforeSentAtEpochMillis: Long?,
        beforeMessageId: String?,
        limit: Int,
    ): List<PrivateMessageForDevice> {
        beforeSentAtEpochMillis.requireCursor(beforeMessageId)
        // This return comes before preferredWrap is built, which would emit invalid SQL for an
        // empty list.
        if (readableTargets.isEmpty()) return emptyList()
        val cursorCondition = if (beforeSentAtEpochMillis == null) {
            ""
        } else {
            "AND (m.sent_at_epoch_millis < ? OR (m.sent_at_epoch_millis = ? AND m.id < ?))"
        }
        val sql =
            """
            SELECT m.*, w.target, w.ephemeral_public_key_base64_url, w.nonce_base64_url, w.ciphertext_base64_url
            FROM private_messages m
            JOIN private_message_key_wraps w ON w.message_id = m.id AND w.target = ${preferredWrap(readableTargets)}
            WHERE ((m.sender_user_id = ? AND m.recipient_user_id = ?)
                OR (m.sender_user_id = ? AND m.recipient_user_id = ?))
                AND NOT (m.recipient_user_id = ? AND EXISTS (SELECT 1 FROM player_blocks b WHERE b.owner_user_id = m.recipient_user_id AND b.blocked_user_id = m.sender_user_id AND b.unblocked_at_epoch_millis IS NULL AND m.sent_at_epoch_millis >= b.blocked_at_epoch_millis))
                $cursorCondition
            ORDER BY m.sent_at_epoch_millis DESC, m.id DESC
            LIMIT ?
            """.trimIndent()
        // The binding order is the wrap subquery first (indexes 1 to 2n), then the four
        // participant ids, the block check, the optional three cursor values, and the limit.
        return database.read { connection ->
            connection.prepareStatement(sql).use { statement ->
                var parameter = bindPreferredWrap(statement, 1, readableTargets)
                statement.setString(parameter++, userId.value)
                statement.setString(parameter++, peerUserId.value)
                statement.setString(parameter++, peerUserId.value)
                statement.setString(parameter++, userId.value)
                statement.setString(parameter++, userId.value)
                if (beforeSentAtEpochMillis != null) {
                    statement.setLong(parameter++, beforeSentAtEpochMillis)
                    statement.setLong(parameter++, beforeSentAtEpochMillis)
                    statement.setString(parameter++, requireNotNull(beforeMessageId))
                }
                statement.setInt(parameter, limit)
                statement.executeQuery().use { result ->
                    buildList { while (result.next()) add(result.toPrivateMessageForDevice()) }
                }
            }
        }
    }

    /**
     * Deletes a user's key version only when it is below that user's highest version and no wrap's
     * target equals 'user:' + user_id + ':' + version, so the latest version of each user is
     * always kept.
     */
    private fun pruneUnusedKeyVersions(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.executeUpdate(
                """
                DELETE FROM user_message_keys
                WHERE version < (SELECT MAX(k.version) FROM user_message_keys k WHERE k.user_id = user_message_keys.user_id)
                  AND NOT EXISTS (
                      SELECT 1 FROM private_message_key_wraps w
                      WHERE w.target = 'user:' || user_message_keys.user_id || ':' || user_message_keys.version
                  )
                """.trimIndent(),
            )
        }
    }

    /**
     * Checking stops at the first failing wrap, and an empty list passes. For a user with key
     * versions 1 and 2, a wrap for version 1 fails, and a device wrap needs a paired device row
     * with no revocation time.
     */
    private fun wrapTargetsCurrent(connection: Connection, wraps: List<MessageKeyWrap>): Boolean = wraps.all { wrap ->
        when (val target = wrap.target) {
            is MessageKeyTarget.User -> connection.prepareStatement(
                "SELECT 1 FROM user_message_keys WHERE user_id = ? AND version = ? AND version = (SELECT MAX(version) " +
                    "FROM user_message_keys WHERE user_id = ?)",
            ).use { statement ->
                statement.setString(1, target.userId.value)
                statement.setInt(2, target.version)
                statement.setString(3, target.userId.value)
                statement.executeQuery().use { it.next() }
            }
            is MessageKeyTarget.Device -> connection.prepareStatement(
                "SELECT 1 FROM paired_devices WHERE id = ? AND revoked_at_epoch_millis IS NULL",
            ).use { statement ->
                statement.setString(1, target.deviceId)
                statement.executeQuery().use { it.next() }
            }
        }
    }

    /**
     * A wrap row that conflicts with an existing one is skipped by INSERT OR IGNORE instead of
     * failing the transaction.
     */
    private fun Connection.insertWrap(messageId: String, wrap: MessageKeyWrap) = prepareStatement(
        """
        INSERT OR IGNORE INTO private_message_key_wraps(
            message_id, target, ephemeral_public_key_base64_url, nonce_base64_url, ciphertext_base64_url
        ) VALUES (?, ?, ?, ?, ?)
        """.trimIndent(),
    ).use { statement ->
        statement.setString(1, messageId)
        statement.setString(2, wrap.target.canonical)
        statement.setString(3, wrap.ephemeralPublicKeyBase64Url)
        statement.setString(4, wrap.nonceBase64Url)
        statement.setString(5, wrap.ciphertextBase64Url)
        statement.executeUpdate()
    }

    /**
     * Binds every target twice, first for the IN list and then for the CASE branches, matching the
     * placeholder order of preferredWrap. Starting at 1 with three targets it fills 1 to 3 and 4
     * to 6, then returns 7 as the next free index.
     */
    private fun bindPreferredWrap(
        statement: PreparedStatement,
        startIndex: Int,
        targets: List<MessageKeyTarget>,
    ): Int {
        var parameter = startIndex
        targets.forEach { statement.setString(parameter++, it.canonical) }
        targets.forEach { statement.setString(parameter++, it.canonical) }
        return parameter
    }

    /**
     * Builds a correlated subquery on m.id, so the surrounding query must alias private_messages
     * as m. For targets [A, B] it yields IN (?,?) and CASE w2.target WHEN ? THEN 0 WHEN ? THEN 1
     * END, so a wrap for A wins over one for B.
     */
    private fun preferredWrap(targets: List<MessageKeyTarget>): String {
        val inList = targets.joinToString(",") { "?" }
        val priority = targets.indices.joinToString(" ") { "WHEN ? THEN $it" }
        return "(SELECT w2.target FROM private_message_key_wraps w2 " +
            "WHERE w2.message_id = m.id AND w2.target IN ($inList) " +
            "ORDER BY CASE w2.target $priority END LIMIT 1)"
    }

    /**
     * Reads columns by name, so the query must select m.* plus the four wrap columns, with a
     * non-null target for MessageKeyTarget.parse.
     */
    private fun ResultSet.toPrivateMessageForDevice(): PrivateMessageForDevice = PrivateMessageForDevice(
        message = PrivateMessage(
            id = getString("id"),
            senderUserId = UserId(getString("sender_user_id")),
            recipientUserId = UserId(getString("recipient_user_id")),
            sentAtEpochMillis = getLong("sent_at_epoch_millis"),
            origin = getString("origin")?.let(ChatMessageOrigin::valueOf),
            clientMessageId = getString("client_message_id"),
        ),
        body = EncryptedMessageBody(
            version = getString("body_encryption_version"),
            nonceBase64Url = getString("body_nonce_base64_url"),
            ciphertextBase64Url = getString("body_ciphertext_base64_url"),
        ),
        keyWrap = MessageKeyWrap(
            target = MessageKeyTarget.parse(getString("target")),
            ephemeralPublicKeyBase64Url = getString("ephemeral_public_key_base64_url"),
            nonceBase64Url = getString("nonce_base64_url"),
            ciphertextBase64Url = getString("ciphertext_base64_url"),
        ),
    )

    /**
     * For example, a cursor time of 1000 with a null id throws IllegalArgumentException before any
     * SQL is built.
     */
    private fun Long?.requireCursor(id: String?) {
        require((this == null) == (id == null)) { "Incomplete private-message cursor." }
    }
}
