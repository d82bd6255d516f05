/*
 * Looks up a known player's stored username by user id, returning null when the repository has no
 * matching record.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId
import de.alralio.persistence.notifications.SqliteKnownPlayerRepository

internal suspend fun notificationUsername(
    repository: SqliteKnownPlayerRepository,
    userId: UserId,
): String? =
    repository.findById(userId)?.username
