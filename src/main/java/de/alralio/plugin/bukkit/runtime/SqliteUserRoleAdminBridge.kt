/*
 * Exposes the repository's admin lookup as a plain function from user ID to Boolean.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId
import de.alralio.persistence.security.SqliteUserRoleRepository

internal class SqliteUserRoleAdminBridge(
    private val repository: SqliteUserRoleRepository,
) : (UserId) -> Boolean {
    override fun invoke(userId: UserId): Boolean = repository.isAdmin(userId)
}
