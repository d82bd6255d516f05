/*
 * Declares the map operations a server offers per player and per world. Only read has no default
 * body. An implementation that overrides nothing else reports an empty world list, default
 * features, an empty player map and null for every other result. With no override, onlinePositions
 * asks onlinePosition once per id, so it also comes back empty.
 */
package de.alralio.application.server

import java.util.UUID

interface PlayerLocationMapInterface {
    suspend fun read(playerId: UUID, known: ProfileMapKnownTiles?): PlayerLocationMap?
    suspend fun worldMaps(): List<WorldMap> = emptyList()
    /**
     * Unlike the other members this is not suspending, so callers outside a coroutine can use it.
     */
    fun features(): MapFeatures = MapFeatures()
    /**
     * By default these setters change nothing and return null instead of stats.
     */
    suspend fun setFeatures(worldMaps: Boolean): MapCacheStats? = null
    suspend fun cacheStats(): MapCacheStats? = null
    suspend fun setCacheLimit(maxDiskBytes: Long): MapCacheStats? = null
    suspend fun setBackgroundRender(enabled: Boolean): MapCacheStats? = null
    suspend fun worldTiles(world: String, zoom: Int, tiles: List<WorldMapTileQuery>): WorldMapTiles? = null
    suspend fun worldWeather(world: String, x: Int, z: Int): WorldMapWeather? = null
    suspend fun worldPlayers(worlds: Set<String>): Map<String, List<WorldMapPlayer>> = emptyMap()

    /** The current position of one online player, or null if none is known. */
    suspend fun onlinePosition(playerId: UUID): PlayerMapPosition? = null

    /** Positions for the given players; players without a position are absent. */
    suspend fun onlinePositions(playerIds: Set<UUID>): Map<UUID, PlayerMapPosition> =
        playerIds.mapNotNull { id -> onlinePosition(id)?.let { id to it } }.toMap()
}
