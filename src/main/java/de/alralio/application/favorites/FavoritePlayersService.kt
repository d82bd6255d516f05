/*
 * Forwards favorite lookups and updates straight to the repository with no added checks, so the
 * results and failures are the repository's own.
 */
package de.alralio.application.favorites

class FavoritePlayersService(private val repository: FavoritePlayersRepositoryInterface) {
    suspend fun favorites_ftefY3Q(ownerId: String) = repository.favorites_ftefY3Q(ownerId)
    suspend fun setFavorite_9V2zftc(ownerId: String, playerId: String, isFavorite: Boolean) =
        repository.setFavorite_9V2zftc(ownerId, playerId, isFavorite)
}
