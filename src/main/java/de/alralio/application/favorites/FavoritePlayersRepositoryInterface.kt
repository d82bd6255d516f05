/*
 * Declares two operations: reading one owner's favorites as a set of user ids, and setting or
 * clearing one player's favorite flag, which returns a Boolean.
 */
package de.alralio.application.favorites

import de.alralio.domain.player.UserId

/**
 * Stores the favorite players of each owner.
 */
interface FavoritePlayersRepositoryInterface {
    suspend fun favorites(ownerId: UserId): Set<UserId>
    suspend fun setFavorite(ownerId: UserId, playerId: UserId, isFavorite: Boolean): Boolean
}
