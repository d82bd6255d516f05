/*
 * Keeps one SQLite row per event and recipient for death-notification replies, as the join reply
 * repository does. recordRecipients creates the rows and prunes old ones. answer stores the first
 * reply, and completeDelivery settles a claimed delivery outcome. Reads run through database.read
 * and writes through database.transaction. The top-level Connection.existingAnswer helper lets
 * answer re-read its row inside its own transaction.
 */
package de.alralio.persistence.notifications

import de.alralio.application.notifications.deathreply.DeathNotificationReplyRepositoryInterface
import de.alralio.application.notifications.deathreply.DeathNotificationReplyResult
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.Connection
import java.time.Clock

/**
 * Every timestamp and the pruning cutoff come from clock.millis(), so an injected Clock controls
 * retention.
 */
class SqliteDeathNotificationReplyRepository(
    private val database: SqliteDatabase,
    private val clock: Clock = Clock.systemUTC(),
) : DeathNotificationReplyRepositoryInterface {
    override suspend fun recordRecipients(eventId: String, recipientIds: Set<UserId>) {
        database.transaction { connection ->
            val now = clock.millis()
            // Prune replies older than the retention window before recording new recipients.
            connection.prepareStatement("DELETE FROM death_notification_replies WHERE created_at_epoch_millis < ?").use { statement ->
                statement.setLong(1, now - RETENTION_MILLIS)
                statement.executeUpdate()
            }
            connection.prepareStatement(
                "INSERT INTO death_notification_replies(event_id, user_id, created_at_epoch_millis) VALUES (?, ?, ?) " +
                    "ON CONFLICT(event_id, user_id) DO NOTHING",
            ).use { statement ->
                recipientIds.forEach { userId ->
                    statement.setString(1, eventId)
                    // ON CONFLICT DO NOTHING means re-recording an existing recipient keeps its
                    // original created_at, answer and outcome.
                    statement.setString(2, userId.value)
                    statement.setLong(3, now)
                    statement.addBatch()
                }
                statement.executeBatch()
            }
        }
    }

    override suspend fun existingAnswer(eventId: String, userId: UserId): String? =
        database.read { connection -> connection.existingAnswer(eventId, userId) }

    /**
     * Yields null when the row is missing or still unanswered.
     */
    override suspend fun deliveryOutcome(eventId: String, userId: UserId): String? =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT delivery_outcome FROM death_notification_replies WHERE event_id = ? AND user_id = ? AND answer IS NOT NULL",
            ).use { statement ->
                statement.setString(1, eventId)
                statement.setString(2, userId.value)
                statement.executeQuery().use { rows -> if (rows.next()) rows.getString("delivery_outcome") else null }
            }
        }

    override suspend fun completeDelivery(eventId: String, userId: UserId, delivered: Boolean) {
        // Only answered rows whose outcome is 'CLAIMED' change, so repeat calls or unclaimed rows
        // leave the outcome untouched.
        database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE death_notification_replies SET delivery_outcome = ? " +
                    "WHERE event_id = ? AND user_id = ? AND answer IS NOT NULL AND delivery_outcome = 'CLAIMED'",
            ).use { statement ->
                statement.setString(1, if (delivered) "DELIVERED" else "UNAVAILABLE")
                statement.setString(2, eventId)
                statement.setString(3, userId.value)
                statement.executeUpdate()
            }
        }
    }

    /**
     * The answer IS NULL guard makes the first answer win. newlyRecorded is true only when this
     * call filled it. The re-read then returns the stored answer, which may be an earlier one, and
     * gives null when no row exists.
     */
    override suspend fun answer(eventId: String, userId: UserId, answer: String): DeathNotificationReplyResult? =
        database.transaction { connection ->
            val newlyRecorded = connection.prepareStatement(
                "UPDATE death_notification_replies SET answer = ? WHERE event_id = ? AND user_id = ? AND answer IS NULL",
            ).use { statement ->
                statement.setString(1, answer)
                statement.setString(2, eventId)
                statement.setString(3, userId.value)
                statement.executeUpdate() == 1
            }
            connection.existingAnswer(eventId, userId)?.let { DeathNotificationReplyResult(it, newlyRecorded) }
        }

    private companion object {
        /**
         * 24 hours, as for join notification replies.
         */
        const val RETENTION_MILLIS = 24L * 60L * 60L * 1000L
    }
}

/**
 * Returns null both for a missing row and for a row with no answer yet.
 */
private fun Connection.existingAnswer(eventId: String, userId: UserId): String? =
    prepareStatement("SELECT answer FROM death_notification_replies WHERE event_id = ? AND user_id = ?").use { statement ->
        statement.setString(1, eventId)
        statement.setString(2, userId.value)
        statement.executeQuery().use { rows -> if (rows.next()) rows.getString("answer") else null }
    }
