/*
 * Keeps the Bukkit server's player location map: its enabled features, an in-memory tile store, an
 * on-disk tile cache, and three long-running coroutines started at construction. Sample batches
 * pass through a bounded channel to one IO loop, which writes them to the tile cache and records
 * per-world metrics for surface samples. When no batch is waiting and overviews are stale, the
 * same loop rebuilds overviews in steps of 32. A background renderer lists worlds on the server
 * thread, reads region samples and loads on IO, and saves through store. A refresh queue renders
 * through refreshQueueCallback.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapFeatures
import de.alralio.application.server.PlayerLocationMapInterface
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.World

class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    tileCachePath: Path,
    private val scope: CoroutineScope,
    private val showPlayers: Boolean,
    cacheMaxBytes: Long,
    backgroundRender: Boolean,
    initialFeatures: MapFeatures,
    private val persistFeatures: suspend (MapFeatures) -> Unit,
    private val persistCacheLimit: suspend (Long) -> Unit,
    private val persistBackgroundRender: suspend (Boolean) -> Unit,
    private val reportMapError: (Exception) -> Unit,
) : PlayerLocationMapInterface {
    @Volatile
    private var mapFeatures = initialFeatures
    private val featuresLock = Mutex()
    private val renderSlot = Mutex()
    /**
     * Each of these two dispatchers runs at most four tasks at once, so reply work and tile reads
     * cannot take over the shared pools.
     */
    private val replies = Dispatchers.Default.limitedParallelism(4)
    private val tileReads = Dispatchers.IO.limitedParallelism(4)
    /**
     * Access order is true, so every get moves an entry to the end and the first entry is always
     * the least recently used one.
     */
    private val encodedTiles = LinkedHashMap<LocationMapTileCache.TileKey, EncodedTile>(64, 0.75F, true)
    private val tileCache = LocationMapTileCache(tileCachePath, cacheMaxBytes)
    /**
     * With capacity 4, a fifth waiting batch makes send suspend until the writer loop takes one.
     */
    private val diskWrites = Channel<Map<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>>(4)

    private val pendingSamples = mutableMapOf<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>()
    private val cacheErrorReported = AtomicBoolean(false)
    private val paperLoadSlots = Semaphore(2)
    /**
     * Looked up by reflection with an (int, int, boolean) signature; the value is null when the
     * server's World has no such method.
     */
    private val paperChunkLoader = runCatching { World::class.java.getMethod("getChunkAtAsync", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType) }.getOrNull()
    private val paperTps = runCatching { Server::class.java.getMethod("getTPS") }.getOrNull()
    @Volatile
    private var overviewWorlds: Set<UUID> = emptySet()
    @Volatile
    private var backgroundRender = backgroundRender
    @Volatile
    private var lastViewportRefreshAt = System.nanoTime() - 1_500_000_000L
    private val renderMetrics = MapRenderMetrics()
    private val backgroundRenderer = MapBackgroundRenderer<World>(
        worlds = {
            bridge.onServerThread {
                worldMapWorlds()
                    .map { world ->
                        MapBackgroundRenderer.Source(
                            id = world.uid,
                            owner = world,
                            regionDirectory = regionDirectory(world),
                        )
                    }
            }
        },
        readSamples = { world, regionX, regionZ ->
            withContext(Dispatchers.IO) { readRegionSamples(world, regionX, regionZ) }
        },
        saveSample = ::store,
        loadChunks = if (paperChunkLoader == null) {
            { world: World ->
                bridge.onServerThread {
                    // If the world has been unloaded or replaced since it was listed, the identity
                    // check fails and no chunks are reported.
                    if (Bukkit.getWorld(world.uid) === world) {
                        world.loadedChunks.map { chunk -> chunk.x to chunk.z }
                    } else {
                        emptyList()
                    }
                }
            }
        } else {
            null
        },
        paused = ::backgroundRendererPause,
        readLoads = { world ->
            withContext(Dispatchers.IO) { readRegionLoads(world) }
        },
        reportError = reportMapError,
    )
    private val surfaces = MapSurfaceCache(
        readTiles = { requests ->
            withContext(tileReads) { readSurfaces(requests) }.orEmpty()
        },
        currentTime = { key ->
            if (key.sliceY == null) {
                backgroundRenderer.savedAt(key.world, key.x, key.z)
            } else {
                null
            }
        },
    )
    private val refreshQueue = MapRefreshQueue(
        reportError = reportMapError,
        render = ::refreshQueueCallback,
    )

    init {
        this.scope.launch(Dispatchers.IO) {
            try {
                tileCache.prepare()
            } catch (failure: Exception) {
                // Because of the compare-and-set flag, only the first cache failure, from prepare,
                // write or rebuild, is ever reported; later ones are dropped.
                if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
            }

            while (isActive) {
                // While overviews are stale, pending writes are polled so the rebuild can run in between.
                val batch = if (tileCache.hasStaleOverviews) diskWrites.tryReceive().getOrNull() else diskWrites.receive()
                if (batch != null) {
                    val written = try {
                        tileCache.write(batch, overviewWorlds)
                        true
                    } catch (failure: Exception) {
                        if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
                        false
                    }
                    if (written) {
                        // Slice samples are skipped. For example, three surface keys in world A,
                        // two in world B and one slice key lead to record(A, 3) and record(B, 2).
                        batch.keys.filter { key -> key.sliceY == null }.groupingBy { key -> key.world }.eachCount().forEach { (world, count) ->
                            renderMetrics.record(world, count)
                        }
                    }
                } else {
                    val rebuilt = try {
                        tileCache.rebuildOverviews(32)
                    } catch (failure: Exception) {
                        if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
                        null
                    }
                    // After a failed rebuild the loop waits 5 seconds, so a lasting disk error
                    // does not make it retry without pause.
                    if (rebuilt == null) delay(5_000)
                }
            }
        }
        // The renderer and the refresh queue run in the given scope, so cancelling that scope
        // stops them and the writer loop.
        this.scope.launch(Dispatchers.Default) {
            backgroundRenderer.run()
        }
        this.scope.launch(Dispatchers.Default) {
            refreshQueue.run()
        }
    }

    private companion object
}
