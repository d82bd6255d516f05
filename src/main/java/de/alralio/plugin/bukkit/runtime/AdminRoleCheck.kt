/*
 * Adapts the SQLite role repository to a plain (UserId) -> Boolean predicate that reports whether
 * a user holds the admin role.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId
import de.alralio.persistence.security.SqliteUserRoleRepository

internal class AdminRoleCheck(
    private val roles: SqliteUserRoleRepository
) : (UserId) -> Boolean {
    override fun invoke(userId: UserId): Boolean =
        roles.isAdmin(userId)
}
