/*
 * Records a user's reply ("joining soon" or not) to another player's recent join event and
 * delivers it to that player at most once. respond checks the input, then pages through join
 * events from the last ten minutes to find the event. It confirms that the joined player is still
 * in the same online session and that blocks and mute preferences allow the reply. It then stores
 * the answer and delivers it only when the store reports it as newly recorded. The repository
 * keeps both the answer and the delivery outcome, and acknowledged reads that outcome back so a
 * repeated call gets the same result as the first.
 */
package de.alralio.application.notifications.joinreply

import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.notifications.preferences.NotificationPreferenceKind
import de.alralio.application.notifications.preferences.NotificationPreferencesService
import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.application.server.PlayerPresenceInterface
import de.alralio.application.server.events.ServerEventFilter
import de.alralio.application.server.events.ServerEventRepositoryInterface
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.UserId
import java.util.concurrent.CancellationException

public class JoinNotificationReplyService(
    private val repository: JoinNotificationReplyRepositoryInterface,
    private val events: ServerEventRepositoryInterface,
    private val presence: PlayerPresenceInterface,
    private val players: KnownPlayerDirectoryInterface,
    private val preferences: NotificationPreferencesService,
    private val deliver: suspend (
        recipientId: UserId,
        eventOccurredAtEpochMillis: Long,
        senderUsername: String,
        wantsInvite: Boolean,
    ) -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
    private val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
) {
    /**
     * Returns the answer only when the recorded delivery outcome is DELIVERED; every other path
     * ends in JoinNotificationReplyRejected carrying a code string.
     */
    public suspend fun respond(userId: UserId, eventId: String, answer: String): String {
        require(eventId.isNotBlank() && eventId.length <= 128)
        require(answer == "JOINING_SOON" || answer == "NOT_JOINING_SOON")
        // Repeating the same answer skips all checks and reports the stored delivery outcome,
        // while a different answer to an already answered event is rejected.
        repository.existingAnswer(eventId, userId)?.let { existing ->
            if (existing == answer) return acknowledged(eventId, userId, existing)
            throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_ALREADY_ANSWERED")
        }

        val currentTime = now()
        // Page through recent join events until the requested one is found or the pages run out.
        var cursor: Pair<Long, String>? = null
        var match: ServerEventRecord?
        do {
            val page = events.list(
                ServerEventFilter(
                    types = setOf(ServerEventType.PLAYER_JOINED, ServerEventType.PLAYER_FIRST_JOINED),
                    fromEpochMillis = currentTime - LIFETIME_MILLIS,
                    toEpochMillis = currentTime,
                    afterOccurredAtEpochMillis = cursor?.first,
                    afterId = cursor?.second,
                    limit = 100,
                ),
            )
            match = page.firstOrNull { candidate -> candidate.id == eventId }
            // Paging stops on a match or on a short page; after a full page of 100 without a
            // match, the next page resumes after the last record's time and id.
            val more = match == null && page.size >= 100
            if (more) {
                val last = page.last()
                cursor = last.occurredAtEpochMillis to last.id
            }
        } while (more)
        val event = match ?: throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
        val recipientId = event.playerId ?: throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
        // With LIFETIME_MILLIS at 600000, an event that occurred at time 0 can be answered up to
        // time 599999 and is rejected from 600000 on.
        if (currentTime >= event.occurredAtEpochMillis + LIFETIME_MILLIS) {
            throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
        }
        val onlineSession = presence.onlinePlayers().firstOrNull { player ->
            player.id == recipientId && player.online
        }
        // The recipient must still be online in the session that started at the event's time; a
        // later rejoin has a different onlineSinceEpochMillis, and being offline gives null, so
        // both fail.
        if (onlineSession?.onlineSinceEpochMillis != event.occurredAtEpochMillis) {
            throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
        }
        if (blocks.hasBlocked(userId, recipientId)) {
            throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
        }
        // A reply from a sender the recipient has blocked is recorded but never delivered.
        val senderBlocked = blocks.hasBlocked(recipientId, userId)
        // The mute preference is consulted only for senders who are not blocked, so a blocked
        // sender is never told the reply was muted.
        if (!senderBlocked && !preferences.allows(
                recipientId,
                NotificationPreferenceKind.PRIVATE_MESSAGE,
                userId,
            )
        ) throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_MUTED")
        val sender = players.findById(userId) ?: throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
        // A null from answer means the reply could not be stored, and a differing stored answer
        // means another answer was recorded first.
        val stored = repository.answer(eventId, userId, answer)
            ?: throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
        if (stored.answer != answer) throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_ALREADY_ANSWERED")
        // Only the call that newly recorded the answer delivers it; for a blocked sender, delivery
        // counts as done without calling deliver.
        if (stored.newlyRecorded) {
            val delivered = if (senderBlocked) true else {
                try {
                    deliver(
                        recipientId,
                        event.occurredAtEpochMillis,
                        sender.username,
                        answer == "JOINING_SOON",
                    )
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops normally; any other failure
                    // skips completeDelivery and reports the delivery as unconfirmed.
                    throw cancelled
                } catch (_: Exception) {
                    throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_DELIVERY_UNCONFIRMED")
                }
            }
            repository.completeDelivery(eventId, userId, delivered)
        }
        return acknowledged(eventId, userId, stored.answer)
    }

    /**
     * DELIVERED returns the answer, UNAVAILABLE is rejected as unavailable, and any other outcome,
     * including one not yet completed, is reported as unconfirmed.
     */
    private suspend fun acknowledged(eventId: String, userId: UserId, answer: String): String =
        when (repository.deliveryOutcome(eventId, userId)) {
            "DELIVERED" -> answer
            "UNAVAILABLE" -> throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_UNAVAILABLE")
            else -> throw JoinNotificationReplyRejected("JOIN_NOTIFICATION_DELIVERY_UNCONFIRMED")
        }

    companion object {
        /**
         * 10 × 60 × 1000 ms = 600000 ms, or ten minutes.
         */
        const val LIFETIME_MILLIS: Long = 10 * 60 * 1000L
    }
}
