/*
 * Declares a suspending hook for announcing that a user's role has changed.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.authorization.AlraLioRole

interface UserRoleChangePublisherInterface {
    suspend fun publishRoleChanged(userId: String, role: AlraLioRole)
}
