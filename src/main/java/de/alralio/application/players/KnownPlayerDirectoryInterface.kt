/*
 * Keeps the set of known players: a startup snapshot replaces its whole contents, single upserts
 * and deletes change it afterwards, and lookups by id, a count and a filtered, limited listing
 * that can continue after a cursor read it.
 */
package de.alralio.application.players

import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.UserId

interface KnownPlayerDirectoryInterface {
    suspend fun replaceStartupSnapshot(players: List<KnownPlayer>)

    suspend fun upsert(player: KnownPlayer)

    suspend fun delete(playerId: UserId)

    suspend fun findById(playerId: UserId): KnownPlayer?

    suspend fun list(
        query: String?,
        activeSinceEpochMillis: Long?,
        limit: Int,
        after: KnownPlayerCursor? = null,
    ): List<KnownPlayer>

    suspend fun count(): Int
}
