/*
 * Carries a player's online flag, last-seen time, name and id, passed as `after` to resume a
 * directory listing.
 */
package de.alralio.application.players

import de.alralio.domain.player.UserId

data class KnownPlayerCursor(
    val online: Boolean,
    val lastSeenAtEpochMillis: Long,
    val username: String,
    val playerId: UserId,
)
