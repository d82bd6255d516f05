/*
 * Records one ban of a user and whether it still holds.
 */
package de.alralio.application.security.bans

import de.alralio.domain.player.UserId
import java.time.Instant

data class PlayerBan(
    val id: String,
    val userId: UserId,
    val playerName: String?,
    val bannedAt: Instant,
    val bannedBy: UserId?,
    val unbannedAt: Instant? = null,
    val unbannedBy: UserId? = null,
) {
    /**
     * Derived from unbannedAt on each read, so a null unban time means the ban is active.
     */
    val active: Boolean
        get() = unbannedAt == null
}
