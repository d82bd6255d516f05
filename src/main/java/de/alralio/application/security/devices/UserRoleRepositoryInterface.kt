/*
 * Declares suspending storage for per-user roles. A lookup may return null, while the claim and
 * update operations report success as a Boolean.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId

interface UserRoleRepositoryInterface {
    suspend fun roleFor(userId: UserId): AlraLioRole?

    suspend fun ensureRole(userId: UserId, initialRole: AlraLioRole): AlraLioRole

    suspend fun claimFirstAdmin(userId: UserId): Boolean

    suspend fun setRole(userId: UserId, role: AlraLioRole): Boolean
}
