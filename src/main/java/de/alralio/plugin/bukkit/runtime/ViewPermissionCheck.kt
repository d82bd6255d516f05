/*
 * Answers whether a user may view by delegating directly to canView on the map view permissions.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId

internal class ViewPermissionCheck(
    private val permissions: MapViewPermissions,
) {
    suspend operator fun invoke(userId: UserId): Boolean = permissions.canView(userId)
}
