/*
 * Declares suspending reads and writes of command-permission assignments, stored per player and
 * read one player or a batch at a time.
 */
package de.alralio.application.security.permissions

import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId

interface PlayerPermissionRepositoryInterface {
    suspend fun getAssignments(playerId: UserId): Map<PlayerCommandPermission, PermissionValue>
    /**
     * Batch form of getAssignments that returns one assignment map per UserId.
     */
    suspend fun getAssignmentsForPlayers(playerIds: Collection<UserId>): Map<UserId, Map<PlayerCommandPermission, PermissionValue>>
    /**
     * Writes a single permission value for one player and returns a Boolean result to the caller.
     */
    suspend fun setAssignment(playerId: UserId, permission: PlayerCommandPermission, value: PermissionValue): Boolean
}
