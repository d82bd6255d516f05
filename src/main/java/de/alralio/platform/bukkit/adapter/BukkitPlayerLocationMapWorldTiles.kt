/*
 * Builds a world-map tile reply for the allowed queries. It collects each query's chunk ids and
 * loads the terrain for all of them in one call. Each query is then paired with the pixels that
 * loaded for its own chunks. The result is trimmed to the reply budget, with the still-pending
 * chunks taken into account.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.WorldMapTileQuery
import de.alralio.application.server.WorldMapTiles
import java.util.UUID
import org.bukkit.World

/** Returns the budgeted reply built from one batched terrain load of every requested tile's chunks. */
internal suspend fun BukkitPlayerLocationMap.worldTilesFor(
    allowed: List<WorldMapTileQuery>,
    loadedWorld: World,
    worldId: UUID,
): WorldMapTiles {
    // Map keys are queries, so equal queries collapse into a single entry. Iteration keeps the
    // order of `allowed`.
    val chunksByTile = allowed.associateWith { tile -> tileChunks(worldId, tile.x, tile.z) }
    val batchedChunks = chunksByTile.values.flatten()
    val terrain = loadedWorld.terrain(batchedChunks, batchedChunks, 300L)
    val tiles =
        chunksByTile.map { (query, chunkIds) ->
            query.detailTile(chunkIds.mapNotNull { chunkId -> terrain.pixels[chunkId]?.let { chunkId to it } })
        }
    // Chunks that did not load in this call are passed on as `terrain.pending`.
    return tiles.withinReplyBudget(terrain.pending)
}
