/*
 * Delegates the map-view decision to the permission service, handing it the user id together with
 * the caller's suspending check.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.security.permissions.PlayerPermissionService
import de.alralio.domain.player.UserId

internal class MapPermissionCheck(
    private val service: PlayerPermissionService,
) {
    suspend operator fun invoke(userId: UserId, check: suspend () -> Boolean): Boolean = service.canViewMap(userId, check)
}
