/*
 * Builds one viewer's online-players widget summary by combining the sorted online list, the
 * server health snapshot and that viewer's favorites.
 */
package de.alralio.application.server

import de.alralio.application.favorites.FavoritePlayersService
import de.alralio.domain.player.UserId

class OnlinePlayersWidgetService(
    private val players: OnlinePlayersService,
    private val health: ServerHealthService,
    private val favorites: FavoritePlayersService,
) {
    suspend fun summary(viewerId: UserId): OnlinePlayersWidgetSummary {
        val online = players.players()
        val snapshot = health.health()
        val favoriteIds = favorites.favorites(viewerId)
        // The sort ignores case, and because it is stable, ties keep the earlier case-sensitive
        // order.
        val favoritesOnline = online
            .filter { favoriteIds.contains(it.id) }
            .sortedBy { it.username.lowercase() }

        return OnlinePlayersWidgetSummary(
            onlinePlayerCount = online.size,
            maxPlayerCount = snapshot.maxPlayerCount.coerceAtLeast(0),
            favoritesTotal = favoriteIds.size,
            favoritesOnline = favoritesOnline,
            observedAtEpochMillis = snapshot.observedAtEpochMillis,
        )
    }
}
