/*
 * Stores global chat messages in chat_messages and reads them back in pages, newest first. The
 * page cursor is the (sent time, id) pair of the last message already shown, so messages sent at
 * the same millisecond are ordered by id and none is skipped or repeated. pruneExpired deletes
 * messages older than the retention window; AlraLioStorage runs it at start-up.
 */
package de.alralio.persistence.messaging

import de.alralio.application.chat.ChatRepositoryInterface
import de.alralio.domain.messaging.ChatMessage
import de.alralio.domain.messaging.ChatMessageOrigin
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase

class SqliteChatRepository(
    private val database: SqliteDatabase,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) : ChatRepositoryInterface {
    override suspend fun append(message: ChatMessage) {
        database.transaction { connection ->
            connection.prepareStatement(
                "INSERT INTO chat_messages(id, sender_id, sender_username, text, sent_at_epoch_millis, origin) VALUES (?, ?, ?, ?, ?, ?)",
            ).use { statement ->
                statement.setString(1, message.id)
                statement.setString(2, message.sender.value)
                statement.setString(3, message.senderUsername)
                statement.setString(4, message.text)
                statement.setLong(5, message.sentAtEpochMillis)
                // Stored by enum name and read back with valueOf.
                statement.setString(6, message.origin.name)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Returns at most limit messages sent before the cursor, newest first. Both cursor values are
     * given together or not at all.
     */
    override suspend fun history(beforeSentAtEpochMillis: Long?, beforeMessageId: String?, limit: Int): List<ChatMessage> {
        require((beforeSentAtEpochMillis == null) == (beforeMessageId == null)) { "Incomplete chat-history cursor." }
        val cursorCondition = if (beforeSentAtEpochMillis == null) {
            ""
        } else {
            "WHERE (sent_at_epoch_millis < ? OR (sent_at_epoch_millis = ? AND id < ?))"
        }
        val sql =
            """
            SELECT id, sender_id, sender_username, text, sent_at_epoch_millis, origin
            FROM chat_messages
            $cursorCondition
            ORDER BY sent_at_epoch_millis DESC, id DESC
            LIMIT ?
            """.trimIndent()
        return database.read { connection ->
            connection.prepareStatement(sql).use { statement ->
                var parameter = 1
                if (beforeSentAtEpochMillis != null) {
                    statement.setLong(parameter++, beforeSentAtEpochMillis)
                    statement.setLong(parameter++, beforeSentAtEpochMillis)
                    statement.setString(parameter++, requireNotNull(beforeMessageId))
                }
                statement.setInt(parameter, limit)
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) {
                            add(
                                ChatMessage(
                                    id = rows.getString("id"),
                                    sender = UserId(rows.getString("sender_id")),
                                    senderUsername = rows.getString("sender_username"),
                                    text = rows.getString("text"),
                                    sentAtEpochMillis = rows.getLong("sent_at_epoch_millis"),
                                    origin = ChatMessageOrigin.valueOf(rows.getString("origin")),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes every message sent before now minus the retention window.
     */
    suspend fun pruneExpired() {
        database.transaction { connection ->
            connection.prepareStatement("DELETE FROM chat_messages WHERE sent_at_epoch_millis < ?").use { statement ->
                statement.setLong(1, currentTimeMillis() - RETENTION_MILLIS)
                statement.executeUpdate()
            }
        }
    }

    private companion object {
        /**
         * 30 days is 2,592,000,000 ms.
         */
        const val RETENTION_MILLIS = 30L * 24L * 60L * 60L * 1000L
    }
}
