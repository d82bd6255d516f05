/*
 * Declares suspending storage for per-user roles. A lookup may return null, while the claim and
 * update operations report success as a Boolean.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.authorization.AlraLioRole

interface UserRoleRepositoryInterface {
    suspend fun roleFor(userId: String): AlraLioRole?

    suspend fun ensureRole(userId: String, initialRole: AlraLioRole): AlraLioRole

    suspend fun claimFirstAdmin(userId: String): Boolean

    suspend fun setRole(userId: String, role: AlraLioRole): Boolean
}
