/*
 * Serves the player location map on Bukkit by resizing the tile cache, toggling background
 * rendering and answering world tile requests. Setting changes are persisted through injected
 * callbacks only after they take effect. Tile requests find the world by name and keep only tiles
 * inside the renderer's radius. Zoom 0 tiles are built on the reply dispatcher, and higher zooms
 * are read from cached overviews on the IO dispatcher. Cache failures are reported at most once
 * per injected flag.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapCacheStats
import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.WorldMapTile
import de.alralio.application.server.WorldMapTileQuery
import de.alralio.application.server.WorldMapTiles
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bukkit.World

internal class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    private val persistCacheLimit: suspend (Long) -> Unit,
    private val persistBackgroundRender: suspend (Boolean) -> Unit,
    private val reportMapError: (Exception) -> Unit,
    private val replies: CoroutineDispatcher,
    private val tileCache: LocationMapTileCache,
    private val cacheErrorReported: AtomicBoolean,
    private val backgroundRenderer: MapBackgroundRenderer<World>,
) : PlayerLocationMapInterface {
    // Set by setBackgroundRender and read from other threads.
    @Volatile private var backgroundRender = false

    override suspend fun setCacheLimit(maxDiskBytes: Long): MapCacheStats? {
        // The block yields Unit on success and null on failure, so the elvis returns null before
        // the limit is persisted or stats are read.
        withContext(Dispatchers.IO) {
            try {
                tileCache.resize(maxDiskBytes)
                Unit
            } catch (failure: Exception) {
                // Only the first failure that flips the flag is reported; later ones just produce
                // a null result.
                if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
                null
            }
        } ?: return null
        persistCacheLimit(maxDiskBytes)
        return cacheStats()
    }

    override suspend fun setBackgroundRender(enabled: Boolean): MapCacheStats? {
        backgroundRender = enabled
        persistBackgroundRender(enabled)
        return cacheStats()
    }

    override suspend fun worldTiles(
        world: String,
        zoom: Int,
        tiles: List<WorldMapTileQuery>,
    ): WorldMapTiles? {
        // Recently seen worlds are looked up directly; only a world not found there
        // falls back to a search on the server thread.
        val loadedWorld =
            recentWorldMapWorld(world) ?: bridge.onServerThread {
                worldMapWorlds().firstOrNull { it.name == world }
            } ?: return null
        val worldId = loadedWorld.uid
        val worldMapRadius = backgroundRenderer.radius(worldId)
        // Zooms above the cache's maximum level for this radius give an empty answer, not null.
        if (zoom > LocationMapTileCache.maxLevel(worldMapRadius)) return WorldMapTiles(emptyList())
        val scale = 1 shl zoom
        // Each tile spans 64 * 2^zoom blocks, so radius 4096 at zoom 1 gives a bound of 32,
        // allowing x and z from -32 to 31; integer division rounds down.
        val tileLimit = worldMapRadius / (64 * scale)
        val allowed =
            tiles.filter { it.x in -tileLimit until tileLimit && it.z in -tileLimit until tileLimit }
        if (allowed.isEmpty()) return WorldMapTiles(emptyList())
        // Zoom 0 is answered on the reply dispatcher; higher zooms come from the
        // cached overviews.
        if (zoom <= 0) return withContext(replies) { worldTilesReply(allowed, loadedWorld, worldId) }
        val overview = withContext(Dispatchers.IO) {
            try {
                tileCache.overviews(worldId, zoom, allowed)
            } catch (failure: Exception) {
                if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
                null
            }
        } ?: emptyList()
        return withinReplyBudget(overview, tileCache.hasStaleOverviews)
    }

    /** Keeps the raster bytes of a world answer within a fixed budget; tiles left out mark the answer as pending. */
    internal fun withinReplyBudget(
        tiles: List<WorldMapTile>,
        pending: Boolean,
    ): WorldMapTiles {
        var remainingBytes = 480_000
        val sent =
            tiles.filter { tile ->
                val size = tile.raster?.size ?: 0
                // Tiles are picked greedily in order: a tile that is too large is skipped, but
                // later smaller ones may still fit. For 300,000, 200,000 and 150,000 bytes, the
                // first and third are sent, leaving 30,000, and the answer is pending. A tile with
                // no raster costs nothing.
                val fits = size <= remainingBytes
                if (fits) remainingBytes -= size
                fits
            }
        return WorldMapTiles(sent, pending || sent.size < tiles.size)
    }
}
