/*
 * Forwards favorite lookups and updates straight to the repository with no added checks, so the
 * results and failures are the repository's own.
 */
package de.alralio.application.favorites

import de.alralio.domain.player.UserId

class FavoritePlayersService(private val repository: FavoritePlayersRepositoryInterface) {
    suspend fun favorites(ownerId: UserId) = repository.favorites(ownerId)
    suspend fun setFavorite(ownerId: UserId, playerId: UserId, isFavorite: Boolean) =
        repository.setFavorite(ownerId, playerId, isFavorite)
}
