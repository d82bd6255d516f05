/*
 * Aggregates one player's join, playtime, death and kill counts between two epoch-millisecond
 * bounds.
 */
package de.alralio.application.server.events

import de.alralio.domain.player.UserId

interface PlayerProfileStatsRepositoryInterface {
    suspend fun aggregate(
        playerId: UserId,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): PlayerProfileActivity
}
