/*
 * Handles a player's reply to another player's recent death. The method checks its input and
 * returns early if this user already answered. Otherwise it pages through recent death events to
 * find the referenced one and checks that the death falls within the target's current online
 * session. It then applies block and preference checks, records the answer, and delivers it. The
 * repository keeps one answer per event and user plus a delivery outcome. Every successful return
 * goes through acknowledged, which reads that outcome back, so a reply is returned only once its
 * delivery is recorded as delivered.
 */
package de.alralio.application.notifications.deathreply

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

/**
 * Number of death events requested per page; a page shorter than this is taken as the last one.
 */
private const val DeathReplyEventPageSize = 100

/**
 * Records a player's reply to another player's recent death before the reply
 * is delivered privately.  Missing, expired, blocked or otherwise
 * inaccessible deaths all reject with the same unavailable code.
 */
class DeathNotificationReplyService(
    private val repository: DeathNotificationReplyRepositoryInterface,
    private val events: ServerEventRepositoryInterface,
    private val presence: PlayerPresenceInterface,
    private val players: KnownPlayerDirectoryInterface,
    private val preferences: NotificationPreferencesService,
    /**
     * Delivers the reply privately to the player who died and returns
     * whether the delivery was confirmed.
     */
    private val deliver: suspend (
        recipient: UserId,
        deathAtEpochMillis: Long,
        invokerName: String,
        encourage: Boolean,
        phraseIndex: Int,
    ) -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
    private val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
) {
    /**
     * The outcome remains rejected until private delivery is confirmed with
     * the same answer and phrase.  An identical retry never sends again; a
     * conflicting retry is rejected even after a successful first delivery.
     */
    suspend fun respond(
        userId: UserId,
        eventId: String,
        answer: String,
        phraseIndex: Int,
    ): DeathNotificationReply {
        // Each require throws IllegalArgumentException before any repository or event lookup
        // happens.
        require(eventId.isNotBlank() && eventId.length <= 128)
        require(answer == "ENCOURAGE" || answer == "TEASE")
        require(phraseIndex in 0..4)
        // Answer and phrase are stored as one string, e.g. "TEASE|3"; acknowledged splits it back
        // at the '|'.
        val stored = "$answer|$phraseIndex"

        // Retries stop here without looking up the event or sending again: the same answer and
        // phrase return the recorded acknowledgment, while a different one is rejected.
        repository.existingAnswer(eventId, userId)?.let { previous ->
            if (previous != stored) {
                throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_ALREADY_ANSWERED")
            }
            return acknowledged(eventId, userId, previous)
        }

        // The clock is read once, so the search window and the expiry check below use the same
        // instant.
        val currentTime = now()
        var event: ServerEventRecord? = null
        var cursor: Pair<Long, String>? = null
        // Pages through deaths from the last LIFETIME_MILLIS, each page continuing after the
        // previous page's last time and id. For example, with 250 deaths in the window and the
        // wanted id among the last 50, the first two pages of 100 miss and the third, holding 50,
        // is searched and ends the loop.
        do {
            val page = events.list(
                ServerEventFilter(
                    types = setOf(ServerEventType.PLAYER_DIED),
                    fromEpochMillis = currentTime - DeathNotificationReplyService.LIFETIME_MILLIS,
                    toEpochMillis = currentTime,
                    afterOccurredAtEpochMillis = cursor?.first,
                    afterId = cursor?.second,
                    limit = DeathReplyEventPageSize,
                ),
            )
            event = page.firstOrNull { it.id == eventId }
            if (event != null || page.size < DeathReplyEventPageSize) break
            cursor = page.last().let { it.occurredAtEpochMillis to it.id }
        } while (true)
        val death = event ?: throw DeathNotificationReplyRejected(
            "DEATH_NOTIFICATION_UNAVAILABLE",
        )
        val target = death.playerId
            ?: throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_UNAVAILABLE")
        // With a lifetime of 600000 ms, a death at 1000 can be answered up to 600999 and is
        // unavailable from 601000 on.
        if (currentTime >= death.occurredAtEpochMillis + DeathNotificationReplyService.LIFETIME_MILLIS) {
            throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_UNAVAILABLE")
        }
        // Only a death within the target's current online session can be
        // answered.
        val currentOnline = presence.onlinePlayers().firstOrNull {
            it.id == target && it.online
        }
        val onlineSince = currentOnline?.onlineSinceEpochMillis
        // Example: a target online since 5000 who died at 4000 died in an earlier session, so the
        // reply is rejected.
        if (onlineSince == null || onlineSince > death.occurredAtEpochMillis) {
            throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_UNAVAILABLE")
        }
        // A sender who blocked the target is rejected.  If the target blocked
        // the sender, the answer is still recorded but never sent and the
        // target's preferences are not consulted.
        if (blocks.hasBlocked(userId, target)) {
            throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_UNAVAILABLE")
        }
        // When true, the reply is recorded but never sent, and the preference check is skipped.
        val withheld = blocks.hasBlocked(target, userId)
        if (
            !withheld &&
            !preferences.allows(
                target,
                NotificationPreferenceKind.PRIVATE_MESSAGE,
                playerId = userId,
            )
        ) {
            throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_MUTED")
        }
        // The sender's username is needed for the delivered message.
        val sender = players.findById(userId)
            ?: throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_UNAVAILABLE")

        // A null result rejects. A differing stored answer means another answer and phrase were
        // already recorded for this event and user.
        val recorded = repository.answer(eventId, userId, stored)
            ?: throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_UNAVAILABLE")
        if (recorded.answer != stored) {
            throw DeathNotificationReplyRejected("DEATH_NOTIFICATION_ALREADY_ANSWERED")
        }
        // If this answer was already recorded rather than newly recorded, nothing is sent again.
        if (!recorded.newlyRecorded) return acknowledged(eventId, userId, recorded.answer)

        // Persisting the answer is separate from player-visible transport.
        // A withheld reply counts as delivered without being sent; a failing
        // transport rejects the call as unconfirmed.
        val confirmed = if (withheld) {
            true
        } else {
            try {
                deliver(
                    target,
                    death.occurredAtEpochMillis,
                    sender.username,
                    answer == "ENCOURAGE",
                    phraseIndex,
                )
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                // completeDelivery is skipped here. A later identical call then takes the early
                // return above and does not send again.
                throw DeathNotificationReplyRejected(
                    "DEATH_NOTIFICATION_DELIVERY_UNCONFIRMED",
                )
            }
        }
        // The outcome is stored and then read back by acknowledged, rather than using confirmed
        // directly.
        repository.completeDelivery(eventId, userId, confirmed)
        return acknowledged(eventId, userId, recorded.answer)
    }

    /**
     * Returns the stored reply only once its delivery is recorded as
     * delivered; any other outcome is rejected.
     */
    private suspend fun acknowledged(
        eventId: String,
        userId: UserId,
        answer: String,
    ): DeathNotificationReply = when (repository.deliveryOutcome(eventId, userId)) {
        "DELIVERED" -> DeathNotificationReply(
            answer.substringBefore('|'),
            answer.substringAfter('|').toInt(),
        )
        "UNAVAILABLE" -> throw DeathNotificationReplyRejected(
            "DEATH_NOTIFICATION_UNAVAILABLE",
        )
        else -> throw DeathNotificationReplyRejected(
            "DEATH_NOTIFICATION_DELIVERY_UNCONFIRMED",
        )
    }

    companion object {
        /**
         * Ten minutes, or 600000 ms. This value bounds both the event search window and the expiry
         * check.
         */
        const val LIFETIME_MILLIS = 10L * 60L * 1000L
    }
}
