/*
 * Storage contract for blocks: lists the active blocks and records block or unblock actions with a
 * timestamp and origin, each returning a Boolean result.
 */
package de.alralio.application.blocking

import de.alralio.domain.player.UserId

interface PlayerBlocksRepositoryInterface {
    suspend fun activeBlocks(): List<PlayerBlock>
    suspend fun block(ownerId: UserId, blockedId: UserId, atEpochMillis: Long, source: PlayerBlockSource): Boolean
    suspend fun unblock(ownerId: UserId, blockedId: UserId, atEpochMillis: Long, source: PlayerBlockSource): Boolean
}
