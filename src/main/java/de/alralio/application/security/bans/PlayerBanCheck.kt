/*
 * Declares a single yes-or-no ban lookup by user id.
 */
package de.alralio.application.security.bans

import de.alralio.domain.player.UserId

fun interface PlayerBanCheck {
    fun isBanned(userId: UserId): Boolean
}
