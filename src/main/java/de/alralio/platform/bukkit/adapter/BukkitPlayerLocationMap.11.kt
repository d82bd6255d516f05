/*
 * Builds player-location map tiles from per-chunk colour samples, where each tile spans 4x4
 * chunks. An encoded tile is reused for as long as its samples stay the same. Loaded chunks are
 * snapshotted on the next server tick, at most 32 per refresh, and their samples go into the tile
 * cache; chunks found unloaded are marked in the surface cache. Only the first cache failure is
 * reported, and every failure yields null.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.WorldMapTile
import de.alralio.application.server.WorldMapTileQuery
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.bukkit.Bukkit
import org.bukkit.World

internal class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    private val reportMapError: (Exception) -> Unit,
    private val encodedTiles: LinkedHashMap<LocationMapTileCache.TileKey, EncodedTile>,
    private val tileCache: LocationMapTileCache,
    private val cacheErrorReported: AtomicBoolean,
    private val surfaces: MapSurfaceCache,
) : PlayerLocationMapInterface {

    private fun detailTile(
        query: WorldMapTileQuery,
        samples: List<Pair<LocationMapTileCache.ChunkKey, IntArray>>,
    ): WorldMapTile {
        if (samples.isEmpty()) return WorldMapTile(query.x, query.z, null, null)
        val key = samples.first().first.tile
        // Chunk coordinates are absolute, so this sorts row-major within the tile, giving a fixed
        // order for comparing against cached samples.
        val ordered = samples.sortedBy { (chunk, _) -> chunk.z * 4 + chunk.x }
        val cached = synchronized(encodedTiles) { encodedTiles[key]?.takeIf { it.samples == ordered } }
        val tile = cached ?: run {
            // The area is centred on the tile, so tile x 2 gives centre 160 with a 64-block width.
            val area = PlayerLocationMapArea(query.x * 64 + 32, query.z * 64 + 32, 64)
            ordered.forEach { (chunk, pixels) -> area.drawChunk(chunk.x, chunk.z, pixels) }
            EncodedTile(ordered, area).also {
                synchronized(encodedTiles) {
                    encodedTiles[key] = it
                    // Keep at most 256 encoded tiles, dropping the oldest entry.
                    if (encodedTiles.size > 256) encodedTiles.remove(encodedTiles.keys.first())
                }
            }
        }
        // The raster is omitted when the caller already holds this revision.
        return WorldMapTile(query.x, query.z, tile.revision, tile.raster.takeIf { tile.revision != query.knownRevision })
    }

    /**
     * Covers 16 chunks; tile (1,-1) spans chunk x 4..7 and z -4..-1.
     */
    private fun tileChunks(world: UUID, tileX: Int, tileZ: Int, sliceY: Int? = null) =
        (tileZ * 4 until tileZ * 4 + 4).flatMap { z -> (tileX * 4 until tileX * 4 + 4).map { x -> LocationMapTileCache.ChunkKey(world, x, z, sliceY) } }

    private inline fun <T> withTileCache(operation: (LocationMapTileCache) -> T?): T? =
        try {
            operation(tileCache)
        } catch (error: Exception) {
            if (cacheErrorReported.compareAndSet(false, true)) reportMapError(error)
            null
        }

    private suspend fun refreshLoaded(world: World, keys: List<LocationMapTileCache.ChunkKey>): Boolean {
        val pending = surfaces.probes(keys).iterator()
        var sampled = 0
        // Each tick batch asks only for the remaining budget.
        while (pending.hasNext() && sampled < 32) {
            // A null batch means the world was replaced or unloaded, so the refresh stops and
            // returns false.
            val snapshots = snapshotNextTick(world, pending, 32 - sampled) ?: return false
            snapshots.forEach { (key, snapshot) ->
                if (snapshot == null) surfaces.markUnloaded(key)
                else {
                    cache(key, sample(snapshot.colors()))
                    sampled += 1
                }
            }
        }
        return true
    }

    private suspend fun snapshotNextTick(
        world: World,
        keys: Iterator<LocationMapTileCache.ChunkKey>,
        maxSamples: Int,
    ): List<Pair<LocationMapTileCache.ChunkKey, Snapshot?>>? =
        bridge.onNextTick {
            // Checks identity, so a reloaded world with the same id is rejected.
            if (Bukkit.getWorld(world.uid) !== world) return@onNextTick null
            sampleMapTick(keys, maxSamples) { key ->
                if (!world.isChunkLoaded(key.x, key.z)) null
                else snapshot(world.getChunkAt(key.x, key.z), key.sliceY)
            }
        }

}
