/*
 * Identity of an authenticated device: device id, owning user, and a role that defaults to USER.
 */
package de.alralio.application.security.authentication

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId

data class AuthenticatedDevice(
    val deviceId: String,
    val userId: UserId,
    val role: AlraLioRole = AlraLioRole.USER
)
