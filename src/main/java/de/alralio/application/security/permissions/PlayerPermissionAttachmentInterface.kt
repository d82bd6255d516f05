/*
 * Declares suspending operations that apply a permission-to-value map to a player, or clear it, by
 * UserId.
 */
package de.alralio.application.security.permissions

import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId

interface PlayerPermissionAttachmentInterface {
    /**
     * Each entry in assignments gives one command permission the value to take for this player.
     */
    suspend fun apply(playerId: UserId, assignments: Map<PlayerCommandPermission, PermissionValue>)
    suspend fun clear(playerId: UserId)
}
