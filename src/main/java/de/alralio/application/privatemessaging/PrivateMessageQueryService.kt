/*
 * Answers read-only private messaging queries: conversation lists, per-peer history and locked
 * targets pass straight to the message repository, while linked-player search merges directory
 * results with live online times and roles. Both paged queries allow 1 to 100 items and page
 * backwards with a sent-at time and message id cursor.
 */
package de.alralio.application.privatemessaging

import de.alralio.application.security.devices.UserRoleRepositoryInterface
import de.alralio.application.server.OnlinePlayersService
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.PrivateConversation
import de.alralio.domain.messaging.PrivateMessageForDevice
import de.alralio.domain.player.UserId

class PrivateMessageQueryService(
    private val repository: PrivateMessageRepositoryInterface,
    private val recipients: PrivateMessageRecipientDirectoryInterface,
    private val onlinePlayers: OnlinePlayersService,
    private val userRoles: UserRoleRepositoryInterface
) {
    suspend fun conversations(
        userId: UserId,
        readableTargets: List<MessageKeyTarget>,
        beforeSentAtEpochMillis: Long?,
        beforeMessageId: String?,
        limit: Int,
        sourceTargets: Set<MessageKeyTarget.User> = emptySet(),
        includeLockedHistory: Boolean = false
    ): List<PrivateConversation> {
        // Rejects page sizes outside 1..100 with IllegalArgumentException before the repository is
        // called, so a limit of 0 or 101 fails.
        require(limit in 1..100)
        return repository.conversations(
            userId = userId,
            readableTargets = readableTargets,
            beforeSentAtEpochMillis = beforeSentAtEpochMillis,
            beforeMessageId = beforeMessageId,
            limit = limit,
            sourceTargets = sourceTargets,
            includeLockedHistory = includeLockedHistory
        )
    }

    suspend fun lockedTargets(
        userId: UserId,
        peerUserId: UserId,
        readableTargets: List<MessageKeyTarget>
    ): Set<MessageKeyTarget.User> = repository.lockedTargets(userId, peerUserId, readableTargets)

    suspend fun history(
        userId: UserId,
        readableTargets: List<MessageKeyTarget>,
        peerUserId: UserId,
        beforeSentAtEpochMillis: Long?,
        beforeMessageId: String?,
        limit: Int
    ): List<PrivateMessageForDevice> {
        // Uses the same 1..100 bound as conversations, whereas linkedPlayers passes its limit to
        // the directory unchecked.
        require(limit in 1..100)
        return repository.history(
            userId = userId,
            readableTargets = readableTargets,
            peerUserId = peerUserId,
            beforeSentAtEpochMillis = beforeSentAtEpochMillis,
            beforeMessageId = beforeMessageId,
            limit = limit
        )
    }

    suspend fun linkedPlayers(
        query: String?,
        afterUsername: String?,
        afterPlayerId: UserId?,
        limit: Int
    ): List<LinkedPlayerCandidate> {
        // Blank or whitespace-only queries become null, so "  " searches the same as no query, and
        // any other query is trimmed.
        val searchQuery = query?.trim()?.takeIf { it.isNotEmpty() }
        val candidates = recipients.search(searchQuery, afterUsername, afterPlayerId, limit)
        // Builds an id-to-online-since map once, so each candidate needs one lookup rather than a
        // scan, and if two online entries share an id the later one wins.
        val onlineSince = onlinePlayers.players().associate { online ->
            online.id to online.onlineSinceEpochMillis
        }
        return candidates.map { candidate ->
            val onlineSinceEpochMillis = onlineSince[candidate.player.id]
            candidate.copy(
                appRole = userRoles.roleFor(candidate.player.id),
                onlineSinceEpochMillis = onlineSinceEpochMillis
            )
        }
    }
}
