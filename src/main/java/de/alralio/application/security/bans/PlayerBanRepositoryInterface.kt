/*
 * Adds ban storage to the ban lookup: starting, ending and listing a user's bans.
 */
package de.alralio.application.security.bans

import de.alralio.domain.player.UserId
import java.time.Instant

interface PlayerBanRepositoryInterface : PlayerBanCheck {
    /** Returns the ids of all currently banned users. */
    fun activeUserIds(): Set<UserId>

    suspend fun start(ban: PlayerBan): Boolean
    /**
     * Its arguments fill PlayerBan's unbannedAt and the nullable unbannedBy.
     */
    suspend fun end(userId: UserId, unbannedAt: Instant, unbannedBy: UserId?): Boolean
    suspend fun history(userId: UserId): List<PlayerBan>
}
