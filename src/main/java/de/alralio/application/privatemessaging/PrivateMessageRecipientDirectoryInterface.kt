/*
 * Looks up message recipients through a paged search by optional query after a username and id
 * cursor, or by a single id.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.UserId

interface PrivateMessageRecipientDirectoryInterface {
    suspend fun search(
        query: String?,
        afterUsername: String?,
        afterPlayerId: UserId?,
        limit: Int
    ): List<LinkedPlayerCandidate>

    suspend fun findById(playerId: UserId): KnownPlayer?
}
