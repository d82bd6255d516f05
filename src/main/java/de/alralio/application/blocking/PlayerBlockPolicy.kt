/*
 * Read-side contract for block lookups: when an owner blocked someone, and which owners block a
 * given player.
 */
package de.alralio.application.blocking

import de.alralio.domain.player.UserId

interface PlayerBlockPolicy {
    suspend fun blockedSince(ownerId: UserId, blockedId: UserId): Long?
    suspend fun ownersBlocking(blockedId: UserId): Set<UserId>
    /**
     * True exactly when blockedSince returns a timestamp, so implementers only need the two
     * abstract lookups.
     */
    suspend fun hasBlocked(ownerId: UserId, blockedId: UserId): Boolean =
        blockedSince(ownerId, blockedId) != null

    companion object {
        // Policy that never reports any block.
        val none: PlayerBlockPolicy = object : PlayerBlockPolicy {
            override suspend fun blockedSince(ownerId: UserId, blockedId: UserId): Long? = null
            override suspend fun ownersBlocking(blockedId: UserId): Set<UserId> = emptySet()
        }
    }
}
