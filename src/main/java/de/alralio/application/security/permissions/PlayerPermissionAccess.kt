/*
 * Bundles one known player with an optional application role and a map of each command permission
 * to its value, so callers get them together.
 */
package de.alralio.application.security.permissions

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission

/**
 * The appRole is nullable, so a player may come without any application role.
 */
data class PlayerPermissionAccess(
    val player: KnownPlayer,
    val appRole: AlraLioRole?,
    val permissions: Map<PlayerCommandPermission, PermissionValue>,
)
