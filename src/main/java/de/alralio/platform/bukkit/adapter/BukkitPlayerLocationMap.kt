/*
 * Caps how much map sampling one tick may do. It pulls keys lazily from an iterator, so keys that
 * are never reached are never sampled. Three limits apply: the number of keys probed, the number
 * of non-null samples, and the wall time since the call began.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapCacheStats
import de.alralio.application.server.MapFeatures
import de.alralio.application.server.MapRenderProgress
import de.alralio.application.server.PlayerLocationMap
import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.PlayerMapPosition
import de.alralio.application.server.ProfileMapKnownTiles
import de.alralio.application.server.WorldMap
import de.alralio.application.server.WorldMapCacheStats
import de.alralio.application.server.WorldMapPlayer
import de.alralio.application.server.WorldMapTile
import de.alralio.application.server.WorldMapTileQuery
import de.alralio.application.server.WorldMapTiles
import de.alralio.application.server.WorldMapWeather
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.ChunkKey
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.Sample
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.bukkit.Bukkit
import org.bukkit.Chunk
import org.bukkit.ChunkSnapshot
import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.potion.PotionEffectType

// Upper bound on candidates probed per tick.
private const val MAX_PROBES_PER_TICK = 512

// Upper bound on non-null samples taken per tick.
private const val MAX_SAMPLES_PER_TICK = 2

// Time budget per tick, in nanoseconds.
private const val TICK_BUDGET_NANOS = 750_000L

/**
 * Pulls candidates from [candidates] until [maxSamples] (capped at `MAX_SAMPLES_PER_TICK`) non-null
 * samples were taken, `MAX_PROBES_PER_TICK` candidates were probed or `TICK_BUDGET_NANOS` elapsed.
 * Every probed key is returned with its sample, null samples included; unscanned candidates are
 * never computed.
 */
fun <Key, Sample> sampleMapTick(
    candidates: Iterator<Key>,
    maxSamples: Int,
    nanoTime: () -> Long = System::nanoTime,
    sample: (Key) -> Sample,
): List<Pair<Key, Sample>> {
    // The clock is read once at the start; every later reading is compared against this value.
    val start = nanoTime()
    // The requested cap is clamped to at most 2. For example, `maxSamples` 5 gives 2, and 1 gives
    // 1. A cap of 0 or below stops the loop before any probe and returns an empty list.
    val cap = minOf(maxSamples, MAX_SAMPLES_PER_TICK)
    val out = ArrayList<Pair<Key, Sample>>()
    var samples = 0
    // Every limit is checked before a key is pulled. A single slow `sample` call can therefore
    // push the tick past its time budget before the check after it stops the loop.
    while (candidates.hasNext() && out.size < MAX_PROBES_PER_TICK && samples < cap) {
        val key = candidates.next()
        val value = sample(key)
        out += key to value
        // Null results are still recorded and count toward the probe limit. They do not count
        // toward the sample cap.
        if (value != null) samples++
        if (nanoTime() - start >= TICK_BUDGET_NANOS) break
    }
    return out
}

/*
 * Keeps the Bukkit server's player location map: its enabled features, an in-memory tile store, an
 * on-disk tile cache, and three long-running coroutines started at construction. Sample batches
 * pass through a bounded channel to one IO loop, which writes them to the tile cache and records
 * per-world metrics for surface samples. When no batch is waiting and overviews are stale, the
 * same loop rebuilds overviews in steps of 32. A background renderer lists worlds on the server
 * thread, reads region samples and loads on IO, and saves through captureSaved. A refresh queue
 * renders through refresh.
 */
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
    private val encodedTiles: LinkedHashMap<LocationMapTileCache.TileKey, EncodedTile> =
        object : LinkedHashMap<LocationMapTileCache.TileKey, EncodedTile>(16, 0.75f, true) {
            // The map was built with accessOrder true, so every get or put moves its key to the
            // tail and the head is the least recently used tile. Returning true once size exceeds
            // 256 drops that head right after an insert: the 257th distinct key evicts the oldest,
            // which keeps at most 256 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LocationMapTileCache.TileKey, EncodedTile>): Boolean =
                size > MAX_ENCODED_TILES
        }
    private val tileCache = LocationMapTileCache(tileCachePath, cacheMaxBytes)
    /**
     * With capacity 4, a fifth waiting batch makes send suspend until the writer loop takes one.
     */
    private val diskWrites = Channel<Map<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>>(4)

    private val pendingSamples = mutableMapOf<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>()
    private val cacheErrorReported = AtomicBoolean(false)
    /**
     * Each permit is given back once its load future completes, or at once if the reflective call
     * throws.
     */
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
    private var recentWorlds: RecentWorlds? = null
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
                            world = world,
                            regions = regionDirectory(world),
                        )
                    }
            }
        },
        sampledAt = { world, regionX, regionZ ->
            withContext(Dispatchers.IO) { readRegionSamples(world, regionX, regionZ) }
        },
        capture = ::captureSaved,
        loadedChunks = if (paperChunkLoader == null) {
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
        shouldPause = ::shouldPauseBackground,
        allSampledAt = { world ->
            withContext(Dispatchers.IO) { readRegionLoads(world) }
        },
        report = reportMapError,
    )
    private val surfaces = MapSurfaceCache(
        read = { requests ->
            withContext(tileReads) { readSurfaces(requests) }.orEmpty()
        },
        savedAt = { key ->
            if (key.sliceY == null) {
                backgroundRenderer.savedAt(key.world, key.x, key.z)
            } else {
                null
            }
        },
    )
    private val refreshQueue = MapRefreshQueue(
        report = reportMapError,
        turn = ::refresh,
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

    /*
     * Tracks the world-map feature toggle and decides when background map rendering should yield.
     * setFeatures persists a new toggle under a mutex before publishing it, while features() reads the
     * volatile value without locking. backgroundPauseReason checks, in order, whether rendering is
     * disabled, whether viewport refreshes are pending or recent, and whether server TPS is low.
     * regionDirectory finds a world's region folder on disk.
     */
    override fun features(): MapFeatures = mapFeatures

    override suspend fun setFeatures(worldMaps: Boolean): MapCacheStats? {
        // The mutex serialises concurrent toggles, so the persisted value and the in-memory value
        // cannot interleave out of order.
        featuresLock.withLock {
            val updated = mapFeatures.copy(worldMapsEnabled = worldMaps)
            // Persisting before assignment means that if persistFeatures throws, mapFeatures keeps its
            // old value.
            persistFeatures(updated)
            mapFeatures = updated
        }
        return cacheStats()
    }

    internal fun shouldPauseBackground(): Boolean = backgroundPauseReason() != null

    private fun backgroundPauseReason(): String? {
        if (!mapFeatures.worldMapsEnabled || !backgroundRender) return "disabled"
        // The threshold is 1.5 seconds in nanoseconds since the last viewport refresh.
        if (!refreshQueue.isIdle() || System.nanoTime() - lastViewportRefreshAt < 1_500_000_000L)
            return "viewport_priority"
        // If getTPS is absent or fails, tps is null and load never pauses rendering. For example, a
        // first entry of 17.5 yields "server_load".
        val tps = runCatching { (paperTps?.invoke(Bukkit.getServer()) as? DoubleArray)?.firstOrNull() }
            .getOrNull()
        return if (tps != null && tps < 18.0) "server_load" else null
    }

    // Candidates are tried in order: the namespaced dimensions path, the plain region folder, then
    // DIM1/region for the End. The first existing directory wins, or null if none exists.
    private fun regionDirectory(world: World): Path? {
        val base = world.worldFolder.toPath()
        val key = runCatching { world.key }.getOrNull()
        return listOfNotNull(
            key?.let { base.resolve("dimensions").resolve(it.namespace).resolve(it.key).resolve("region") },
            base.resolve("region"),
            base.resolve("DIM1").resolve("region").takeIf { world.environment == World.Environment.THE_END },
        )
            .firstOrNull { Files.isDirectory(it) }
    }

    /*
     * Builds map samples for a list of chunk keys in a Bukkit world, one capture at a time under a
     * mutex. On the next tick it checks the world is still current, reuses chunks that are already
     * loaded and asks for saved ones otherwise. It then awaits each load, snapshots ready chunks in
     * small per-tick batches and renders them on the default dispatcher. Samples go into the tile
     * cache or a pending map, and the pending map is always sent to the disk-write channel when the
     * capture ends.
     */
    /**
     * Returns null if the world was replaced or a snapshot batch returns null. Otherwise it
     * returns the keys that got a sample, leaving out keys with no load future or a null snapshot.
     */
    suspend fun captureSaved(world: World, keys: List<ChunkKey>): Set<ChunkKey>? {
        renderSlot.lock()
        try {
            val loads = bridge.onNextTick {
                // The world was unloaded or replaced; nothing can be captured from it.
                if (Bukkit.getWorld(world.uid) !== world) return@onNextTick null
                keys.mapNotNull { key ->
                    if (world.isChunkLoaded(key.x, key.z)) MapLoad(key, CompletableFuture.completedFuture(true), own = false)
                    else loadExistingChunk(world, key.x, key.z)?.let { saved -> MapLoad(key, saved, own = true) }
                }
            } ?: return null

            val captured = mutableSetOf<ChunkKey>()
            val readyKeys = mutableListOf<ChunkKey>()
            val ownChunks = mutableSetOf<ChunkKey>()
            loads.forEach { load ->
                if (load.loaded.await()) {
                    readyKeys += load.key
                    if (load.own) ownChunks += load.key
                }
                else {
                    // A failed load still counts as captured, using an unfinished sample stamped
                    // with the current time.
                    pendingSamples[load.key] = Sample.unfinished(System.currentTimeMillis())
                    captured += load.key
                }
            }
            val iterator = readyKeys.iterator()
            while (iterator.hasNext()) {
                // The iterator is shared across calls, so five ready keys are taken over three
                // ticks as 2, 2 and 1.
                val batch = snapshotNextTick(world, iterator, maxSamples = 2) ?: return null
                for ((key, snapshot) in batch) {
                    if (snapshot == null) continue
                    val pixels = withContext(Dispatchers.Default) { snapshot.colors() }
                    val sample = sample(pixels, key in ownChunks)
                    if (surfaces.holds(key)) cache(key, sample) else pendingSamples[key] = sample
                    captured += key
                }
            }
            return captured
        } finally {
            // The map is copied and cleared before unlocking, so the next capture starts with an
            // empty map.
            val samples = pendingSamples.toMap()
            pendingSamples.clear()
            renderSlot.unlock()
            // Queue the collected samples for saving even if the caller was cancelled.
            if (samples.isNotEmpty()) withContext(NonCancellable) { diskWrites.send(samples) }
        }
    }

    /*
     * Adapts the Bukkit server to the player location map interface. Map reads run on the replies
     * dispatcher, and online positions are gathered on the server thread in one batch, which the
     * single-player lookup reuses. A reflected chunk loader, when present, checks saved chunks
     * asynchronously.
     */
    override suspend fun read(
        playerId: UUID,
        known: ProfileMapKnownTiles?
    ): PlayerLocationMap? = withContext(replies) { render(playerId, known) }

    /**
     * Yields null when the player is offline or lacks a location or world.
     */
    override suspend fun onlinePosition(playerId: UUID): PlayerMapPosition? =
        onlinePositions(setOf(playerId))[playerId]

    override suspend fun onlinePositions(playerIds: Set<UUID>): Map<UUID, PlayerMapPosition> = bridge.onServerThread {
        // Taken once before the loop, so every position in a batch shares the same observedAt.
        val observedAt = System.currentTimeMillis()
        playerIds.mapNotNull { playerId ->
            val player = Bukkit.getPlayer(playerId) ?: return@mapNotNull null
            val location = player.location ?: return@mapNotNull null
            val world = location.world ?: return@mapNotNull null
            playerId to PlayerMapPosition(
                world.name,
                location.x,
                location.z,
                observedAt,
                // The height is only reported in the nether
                if (world.environment == World.Environment.NETHER) location.blockY else null
            )
        }.toMap()
    }

    /*
     * Builds a map of the area around one player. It finds the player's position on the server thread
     * and picks the chunk keys that cover a square around it, nearest first. It then loads terrain for
     * those chunks and groups the loaded chunks into tiles. The tiles are packed into a
     * PlayerLocationMap under a fixed image byte budget. Status codes report the failure cases: no
     * location, busy or no terrain.
     */
    // Finds the player's position on the server thread, collects the chunk keys around it,
    // loads terrain and assembles the tiles into the result.
    private suspend fun render(playerId: UUID, known: ProfileMapKnownTiles?): PlayerLocationMap {
        // The Bukkit lookups run inside onServerThread. An offline player falls back to their
        // stored offline location.
        val target = bridge.onServerThread {
            val player = Bukkit.getPlayer(playerId)
            val location = player?.location ?: Bukkit.getOfflinePlayer(playerId).location

            Target(
                online = player != null,
                position = location?.takeIf { it.isWorldLoaded }?.let { current ->
                    val world = checkNotNull(current.world)
                    // sliceY is set only in the Nether, where the block Y is kept. In every other
                    // environment it stays null.
                    Position(
                        world = world,
                        worldId = world.uid,
                        worldName = world.name,
                        x = current.blockX,
                        z = current.blockZ,
                        sliceY = world.environment.takeIf { it == World.Environment.NETHER }
                            ?.let { current.blockY },
                    )
                },
                hasWorldMap = location?.takeIf { it.isWorldLoaded }
                    ?.let { it.world?.uid }
                    ?.let { worldId -> worldMapWorlds().any { it.uid == worldId } } == true,
            )
        }

        // A missing or unloaded location ends the call here, before any terrain is requested.
        val position = target.position ?: return PlayerLocationMap(
            status = PlayerLocationMap.Status.NO_LOCATION,
            online = target.online,
        )

        // Nether slice maps cover 64 blocks across. All other maps cover 640.
        val blocksAcross = if (position.sliceY == null) 640 else 64
        val area = PlayerLocationMapArea(
            centerX = position.x,
            centerZ = position.z,
            size = blocksAcross,
        )
        // Shifting right by 4 floors a block coordinate to its chunk coordinate. For example,
        // x=100 gives chunk 6 and x=-1 gives chunk -1.
        val centerChunkX = position.x shr 4
        val centerChunkZ = position.z shr 4
        // Shifting a chunk right by 2 gives its tile, 4 chunks per side, so chunk 6 falls in tile
        // 1. Each tile in range expands to its chunk keys. These are ordered by squared distance
        // to the center chunk.
        val keys = ((area.chunkZs.first shr 2)..(area.chunkZs.last shr 2)).flatMap { tileZ ->
            ((area.chunkXs.first shr 2)..(area.chunkXs.last shr 2)).flatMap { tileX ->
                tileChunks(position.worldId, tileX, tileZ, position.sliceY)
            }
        }.sortedBy { (it.x - centerChunkX) * (it.x - centerChunkX) + (it.z - centerChunkZ) * (it.z - centerChunkZ) }
        val viewportKeys = keys.filter {
            it.x in area.viewportChunkXs && it.z in area.viewportChunkZs
        }.sortedBy { (it.x - centerChunkX) * (it.x - centerChunkX) + (it.z - centerChunkZ) * (it.z - centerChunkZ) }

        val terrain = terrain(position.world, keys, viewportKeys, coldWaitMillis = 1_000)
        val hasMissingTerrain = terrain.pending
        val loadedSamples = keys.mapNotNull { key -> terrain.pixels[key]?.let { key to it } }
        // With no chunk loaded, a timeout reports BUSY with no other fields. Otherwise NO_TERRAIN
        // reports whether chunks are still pending.
        if (loadedSamples.isEmpty()) {
            return if (terrain.timedOut) PlayerLocationMap(
                status = PlayerLocationMap.Status.BUSY,
            ) else PlayerLocationMap(
                status = PlayerLocationMap.Status.NO_TERRAIN,
                online = target.online,
                worldName = position.worldName,
                isFilling = hasMissingTerrain,
                centerY = position.sliceY,
            )
        }
        // The caller's known tile revisions are reused only for the same world and slice.
        // Otherwise every tile is queried with a null revision.
        val trustedRevisions = known
            ?.takeIf { it.worldId == position.worldId && it.sliceY == position.sliceY }
            ?.tiles
            ?.associateBy { it.x to it.z }
            .orEmpty()
        // groupBy keeps first-seen order, so tiles near the player claim the budget first. A
        // raster larger than the remaining bytes is dropped and marks isFilling. For example, with
        // 10,000 bytes left, a 12,000-byte raster is dropped. A later, smaller raster can still
        // fit.
        val maxImageBytes = 480_000
        var remainingImageBytes = maxImageBytes
        var hasMoreCoverage = false
        val tiles = loadedSamples.groupBy { (key, _) -> key.tile }
            .map { (tileKey, tileSamples) ->
                val query = trustedRevisions[tileKey.x to tileKey.z]
                    ?: WorldMapTileQuery(tileKey.x, tileKey.z, null)
                val tile = detailTile(query, tileSamples)
                val imageSize = tile.raster?.size ?: 0
                if (imageSize > remainingImageBytes) {
                    hasMoreCoverage = true
                    tile.copy(raster = null)
                } else {
                    remainingImageBytes -= imageSize
                    tile
                }
            }
        // The radius is reported only if the world has a world map and both x and z lie in
        // [-radius, radius).
        val radius = backgroundRenderer.radius(position.worldId)
        return PlayerLocationMap(
            status = PlayerLocationMap.Status.READY,
            online = target.online,
            worldName = position.worldName,
            worldId = position.worldId,
            tiles = tiles,
            isFilling = hasMissingTerrain || hasMoreCoverage,
            centerX = position.x,
            centerZ = position.z,
            centerY = position.sliceY,
            blocksAcross = blocksAcross,
            worldMapRadius = radius.takeIf { target.hasWorldMap && position.x in -it until it && position.z in -it until it },
        )
    }

    /*
     * Serves terrain pixels for a map viewport from a surface cache and queues a refresh when cached
     * chunks are stale. terrain returns cached pixels at once when it has any. When the cache is
     * empty, it waits a bounded time for the first queued refresh turn. refresh runs one at a time
     * under a mutex, renders the chunks, and passes the collected samples to a disk-write channel. The
     * world helpers record the normal-environment worlds and keep that list for five seconds.
     */
    internal suspend fun terrain(
        world: World,
        keys: List<ChunkKey>,
        viewportKeys: List<ChunkKey>,
        coldWaitMillis: Long,
    ): Terrain {
        val immediate = surfaces.load(keys)
        // Viewport chunks are only requested for loading when paperChunkLoader is set; otherwise
        // only the probed keys decide whether a refresh is needed.
        val requestLoads = if (paperChunkLoader != null) viewportKeys else emptyList()
        if (!surfaces.needsRefresh(keys, requestLoads)) return Terrain(immediate, pending = false)
        // If the queue gives back no turn, the cached pixels are returned and reported as not
        // pending.
        val firstTurn = refreshQueue.add(world, keys, requestLoads)
            ?: return Terrain(immediate, pending = false)
        lastViewportRefreshAt = System.nanoTime()
        // A warm repeat returns its cache immediately while the new viewport streams behind it.
        if (immediate.isNotEmpty()) return Terrain(immediate, pending = true)
        // Wait up to coldWaitMillis for the first queued refresh turn to finish.
        val timedOut = withTimeoutOrNull(coldWaitMillis) { firstTurn.await() } == null
        val terrain = surfaces.load(keys)
        return Terrain(
            pixels = terrain,
            pending = surfaces.needsRefresh(keys, requestLoads),
            timedOut = timedOut,
        )
    }
    internal suspend fun refresh(
        world: World,
        probes: List<ChunkKey>,
        loads: List<ChunkKey>,
    ): Boolean = renderSlot.withLock {
        try {
            surfaces.load(probes)
            (refreshLoaded(world, probes) && fillViewport(world, loads) &&
                surfaces.needsRefresh(probes, loads))
        } finally {
            if (pendingSamples.isNotEmpty()) {
                // toMap sends a copy, so the clear on the next line does not empty what the
                // channel received.
                diskWrites.trySend(pendingSamples.toMap())
                pendingSamples.clear()
            }
            // Stamp the refresh time whether or not the load succeeded.
            lastViewportRefreshAt = System.nanoTime()
        }
    }
    private fun worldMapWorlds(): List<World> {
        if (!mapFeatures.worldMapsEnabled) {
            overviewWorlds = emptySet()
            recentWorlds = null
            return emptyList()
        }

        val worlds = Bukkit.getWorlds().filter { it.environment == World.Environment.NORMAL }
        overviewWorlds = worlds.mapTo(linkedSetOf()) { it.uid }
        recentWorlds = RecentWorlds(worlds, System.nanoTime())
        return worlds
    }

    private fun recentWorldMapWorld(name: String): World? {
        val recent = recentWorlds ?: return null
        return recent.takeIf {
            // The list is reused only within 5_000_000_000 ns (5 s) of the lookup, and only while
            // world maps are still enabled.
            mapFeatures.worldMapsEnabled && System.nanoTime() - it.lookedUpAt <= 5_000_000_000
        }?.worlds?.firstOrNull { it.name == name }
    }

    /*
     * Answers the map's read-only queries: which visible players stand inside each world's render
     * square, per-world map metadata, weather at a point, and cache and render statistics. Player,
     * world and weather reads run inside bridge.onServerThread. cacheStats first takes the world list
     * that way, then reads tile-cache totals on Dispatchers.IO. It merges them with in-memory surface
     * counts, background-renderer coverage and render-rate metrics into one state per world. The
     * volatile backgroundRender and mapFeatures values are reported as they stand when a call reads
     * them.
     */
    override suspend fun worldPlayers(worlds: Set<String>): Map<String, List<WorldMapPlayer>> = bridge.onServerThread {
        // With players hidden the result has no world keys at all, not empty lists per world.
        if (!showPlayers) return@onServerThread emptyMap()
        // Requested names that match no map world are simply absent from the result.
        worldMapWorlds().filter { it.name in worlds }.associate { world ->
            val radius = backgroundRenderer.radius(world.uid)
            world.name to world.players.mapNotNull { player ->
                if (!player.isOnline || player.gameMode == GameMode.SPECTATOR || player.hasPotionEffect(PotionEffectType.INVISIBILITY)) return@mapNotNull null
                // A player with no "vanished" metadata passes; any true value under that key hides
                // them.
                if (player.getMetadata("vanished").any { it.asBoolean() }) return@mapNotNull null
                val location = player.location
                // The square is half-open on both axes: with radius 512, x = -512.0 and x = 511.9
                // are kept, x = 512.0 is dropped.
                if (location.x < -radius || location.x >= radius || location.z < -radius || location.z >= radius) return@mapNotNull null
                // Coordinates keep one decimal (12.345 becomes 123 tenths, then 12.3), and yaw is
                // wrapped into 0..359, so -90.4 becomes -90 and then 270.
                WorldMapPlayer(
                    player.uniqueId,
                    (location.x * 10).roundToInt() / 10.0,
                    (location.z * 10).roundToInt() / 10.0,
                    Math.floorMod(location.yaw.roundToInt(), 360),
                    player.isSleeping,
                )
            }
        }
    }

    override suspend fun worldWeather(world: String, x: Int, z: Int): WorldMapWeather? = bridge.onServerThread {
        worldWeatherLookup(x, z, world)
    }

    override suspend fun worldMaps(): List<WorldMap> = bridge.onServerThread {
        worldMapWorlds().map { world ->
            val spawn = world.spawnLocation
            val radius = backgroundRenderer.radius(world.uid)
            // The last field is the highest tile level for this radius, as computed by
            // LocationMapTileCache.
            WorldMap(world.name, world.uid, radius, spawn.blockX, spawn.blockZ, LocationMapTileCache.maxLevel(radius))
        }
    }

    override suspend fun cacheStats(): MapCacheStats? {
        // The world list is built on the server thread before any disk work starts.
        val worlds = worldMaps()
        val memoryCounts = surfaces.surfaceCounts()
        // Any exception from surfaceStats makes the whole cacheStats call return null instead of
        // throwing.
        val stats = withContext(Dispatchers.IO) {
            try {
                tileCache.surfaceStats()
            } catch (failure: Exception) {
                // Only the first cache failure is reported.
                if (cacheErrorReported.compareAndSet(false, true)) {
                    reportMapError(failure)
                }
                null
            }
        } ?: return null
        val (diskBytes, storedCounts) = stats
        return MapCacheStats(
            diskBytes,
            tileCache.maxBytes,
            backgroundRender,
            worlds.map { world ->
                val pending = backgroundRenderer.pending(world.id)
                val coverage = backgroundRenderer.coverage(world.id)
                // Two windows are used: the 60 one is shown as the live rate, and the 180 one is
                // only used for the ETA.
                val rate = renderMetrics.perMinute(world.id, 60)
                val etaRate = renderMetrics.perMinute(world.id, 180)
                // Outdated tiles count as work left: total 1000, cached 900 and outdated 50 give
                // 150.
                val remaining = coverage?.let { it.total - it.cached + it.outdated }
                // An eviction within the last three minutes means the cache size is the limit.
                val limited = tileCache.lastEvictionNanos?.let { System.nanoTime() - it < 180_000_000_000L } ?: false
                val pauseReason = backgroundPauseReason()
                // Branch order sets priority. Scanning beats complete, which beats cache_limited.
                // A pause reason or renderer condition is only consulted when work remains and no
                // recent eviction occurred.
                val state = when {
                    coverage == null -> "scanning"
                    remaining == 0 -> "complete"
                    limited -> "cache_limited"
                    else -> pauseReason ?: when {
                        paperChunkLoader == null -> "waiting_for_chunks"
                        pending.captures + pending.updates == 0 -> "waiting"
                        // A null rate means the metrics have no figure yet for this world.
                        rate == null -> "warming_up"
                        rate == 0.0 -> "waiting"
                        else -> "rendering"
                    }
                }
                // Progress is null only while the world is still scanning.
                val progress = coverage?.let {
                    MapRenderProgress(
                        it.total,
                        it.cached,
                        it.outdated,
                        state,
                        rate,
                        if (state == "rendering" && etaRate != null && etaRate > 0.0 && remaining != null) {
                            // The ETA is rounded up: 150 tiles left at 40 per minute gives 150 *
                            // 60 / 40 = 225.
                            ceil(remaining * 60 / etaRate).toLong()
                        } else {
                            null
                        },
                    )
                }
                WorldMapCacheStats(
                    world.name,
                    storedCounts[world.id] ?: 0,
                    memoryCounts[world.id] ?: 0,
                    pending.captures,
                    pending.updates,
                    progress,
                )
            },
            mapFeatures,
        )
    }

    /*
     * Serves the player location map on Bukkit by resizing the tile cache, toggling background
     * rendering and answering world tile requests. Setting changes are persisted through injected
     * callbacks only after they take effect. Tile requests find the world by name and keep only tiles
     * inside the renderer's radius. Zoom 0 tiles are built on the reply dispatcher, and higher zooms
     * are read from cached overviews on the IO dispatcher. Cache failures are reported at most once
     * per injected flag.
     */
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

    /*
     * Builds a world-map tile reply for the allowed queries. It collects each query's chunk ids and
     * loads the terrain for all of them in one call. Each query is then paired with the pixels that
     * loaded for its own chunks. The result is trimmed to the reply budget, with the still-pending
     * chunks taken into account.
     */
    /** Returns the budgeted reply built from one batched terrain load of every requested tile's chunks. */
    private suspend fun worldTilesReply(
        allowed: List<WorldMapTileQuery>,
        loadedWorld: World,
        worldId: UUID,
    ): WorldMapTiles {
        // Map keys are queries, so equal queries collapse into a single entry. Iteration keeps the
        // order of `allowed`.
        val chunksByTile = allowed.associateWith { tile -> tileChunks(worldId, tile.x, tile.z) }
        val batchedChunks = chunksByTile.values.flatten()
        val terrain = terrain(loadedWorld, batchedChunks, batchedChunks, 300L)
        val tiles =
            chunksByTile.map { (query, chunkIds) ->
                detailTile(query, chunkIds.mapNotNull { chunkId -> terrain.pixels[chunkId]?.let { chunkId to it } })
            }
        // Chunks that did not load in this call are passed on as `terrain.pending`.
        return withinReplyBudget(tiles, terrain.pending)
    }

    /*
     * Builds player-location map tiles from per-chunk colour samples, where each tile spans 4x4
     * chunks. An encoded tile is reused for as long as its samples stay the same. Loaded chunks are
     * snapshotted on the next server tick, at most 32 per refresh, and their samples go into the tile
     * cache; chunks found unloaded are marked in the surface cache. Only the first cache failure is
     * reported, and every failure yields null.
     */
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

    /*
     * Loads chunks for Bukkit worlds, snapshots their colours and caches the results as map surface
     * samples. fillViewport drives this: it asks the surface cache which keys need loading, checks or
     * starts chunk loads on the next tick, awaits them, then snapshots the loaded chunks and stores
     * each sample in both the surface cache and pendingSamples. A semaphore limits how many loads made
     * through the reflectively found getChunkAtAsync can run at once. The weather lookup reads world
     * state on the server thread.
     */
    private fun worldWeatherLookup(x: Int, z: Int, worldName: String): WorldMapWeather? {
        val world = worldMapWorlds().firstOrNull { it.name == worldName } ?: return null
        val radius = backgroundRenderer.radius(world.uid)
        // Only blocks inside [-radius, radius) on both axes get an answer; with radius 256, x may
        // range from -256 to 255.
        if (x !in -radius until radius || z !in -radius until radius) return null
        // This reads the block above the highest one, clamped to the build range, but only if its
        // chunk is loaded (x 37 shr 4 gives chunk 2). Otherwise the world's climate at sea level
        // is used instead.
        val block =
            if (world.isChunkLoaded(x shr 4, z shr 4)) world.getBlockAt(
                x,
                (world.getHighestBlockYAt(x, z) + 1).coerceIn(world.minHeight, world.maxHeight - 1),
                z,
            ) else null
        val temperature = block?.temperature ?: world.getTemperature(x, world.seaLevel, z)
        val rainfall = block?.humidity ?: world.getHumidity(x, world.seaLevel, z)
        return WorldMapWeather(
            WorldMapWeather.condition(
                world.hasStorm(),
                world.isThundering,
                rainfall > 0.0,
                temperature,
                world.time,
            ),
            temperature,
        )
    }

    private suspend fun fillViewport(world: World, keys: List<ChunkKey>): Boolean {
        var available = true
        /**
         * The whole fill is limited to 1800 ms; on timeout it stops early, and available keeps
         * whatever value it had.
         */
        withTimeoutOrNull(1800) {
            // At most eight keys are handled, two per tick batch, so one call runs up to four
            // batches.
            surfaces.loads(keys).take(8).chunked(2).forEach { batch ->
                val loads = bridge.onNextTick {
                    // If the world is gone or was replaced, the fill ends and reports unavailable.
                    if (Bukkit.getWorld(world.uid) !== world) return@onNextTick null
                    batch.mapNotNull { key ->
                        if (world.isChunkLoaded(key.x, key.z)) MapLoad(key, CompletableFuture.completedFuture(true), false)
                        else loadExistingChunk(world, key.x, key.z)?.let { MapLoad(key, it, true) }
                    }
                }
                if (loads == null) {
                    available = false
                    return@withTimeoutOrNull
                }
                val loaded = ArrayList<ChunkKey>()
                val owned = LinkedHashSet<ChunkKey>()
                loads.forEach { load ->
                    if (!load.loaded.await()) return@forEach surfaces.markMissing(load.key)
                    loaded += load.key
                    if (load.own) owned += load.key
                }
                val iterator = loaded.iterator()
                while (iterator.hasNext()) {
                    // A null result means the snapshot tick did not run, which ends the fill as
                    // unavailable.
                    snapshotNextTick(world, iterator, 2)?.forEach { (key, snapshot) ->
                        if (snapshot != null) cache(key, sample(snapshot.colors(), key in owned))
                    } ?: run {
                        available = false
                        return@withTimeoutOrNull
                    }
                }
            }
        }
        return available
    }

    // Loads a saved chunk through the reflected async loader, without generating new terrain;
    // completes with whether the chunk exists. Returns null when no such loader is available.
    private fun loadExistingChunk(world: World, x: Int, z: Int): CompletableFuture<Boolean>? {
        val loader = paperChunkLoader ?: return null
        if (!paperLoadSlots.tryAcquire()) return null
        @Suppress("UNCHECKED_CAST")
        val load = runCatching {
            loader.invoke(world, x, z, false) as CompletableFuture<Chunk?>
        }.getOrElse { paperLoadSlots.release(); throw it }
        load.whenComplete { _, _ -> paperLoadSlots.release() }
        // The result is true when a chunk arrives and false when the loader completes with null.
        return load.thenApply { it != null }
    }

    private fun sample(pixels: IntArray, ownLoad: Boolean = false): Sample {
        // Chunks loaded here get a timestamp five seconds ahead; a sample taken at 1000 ms records
        // 6000 ms.
        return Sample(pixels, System.currentTimeMillis() + if (ownLoad) 5000L else 0L)
    }

    private fun cache(key: ChunkKey, sample: Sample) {
        surfaces.put(key, sample)
        // This overwrites any earlier pending sample for the same key.
        pendingSamples[key] = sample
    }

    /**
     * The snapshot includes the height map and biomes but not biome temperature and rainfall, and
     * its height range is inclusive, hence maxHeight minus one.
     */
    private fun snapshot(chunk: Chunk, sliceY: Int?): Snapshot {
        val world = chunk.world
        return Snapshot(
            chunk.getChunkSnapshot(true, true, false),
            world.minHeight,
            world.maxHeight - 1,
            sliceY,
        )
    }

    /*
     * Tile cache reads for the background renderer and the surface cache. Only the first cache
     * failure is reported; failures yield null.
     */
    private fun readRegionSamples(world: UUID, regionX: Int, regionZ: Int): LongArray? = try {
        tileCache.regionChecks(world, regionX, regionZ)
    } catch (failure: Exception) {
        // The flag is shared with the other cache tasks, so once any of them reports, later
        // failures stay silent. The atomic compareAndSet keeps this true when failures happen
        // concurrently.
        if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
        null
    }

    private fun readRegionLoads(world: UUID): Map<Pair<Int, Int>, LongArray>? = try {
        tileCache.surfaceRegionChecks(world)
    } catch (failure: Exception) {
        // This uses the same one-time flag as the other cache tasks, so a failure returns null
        // even when it goes unreported.
        if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
        null
    }

    private fun readSurfaces(keys: List<ChunkKey>): Map<ChunkKey, Sample>? = try {
        tileCache.read(keys)
    } catch (failure: Exception) {
        if (cacheErrorReported.compareAndSet(false, true)) reportMapError(failure)
        // Callers must treat null as a failed read, not as an empty result.
        null
    }

    /*
     * Holds the data types used by a Bukkit player location map and turns chunk snapshots into map
     * pixels. Snapshot.colors visits each of a chunk's 256 block columns and finds the visible block.
     * It then packs that block's color, shade, biome tint, light and glow through
     * MapMaterialRaster.pixel.
     */
    private class RecentWorlds(val worlds: List<World>, val lookedUpAt: Long)

    private class EncodedTile(
        val samples: List<Pair<LocationMapTileCache.ChunkKey, IntArray>>,
        val area: PlayerLocationMapArea,
    ) {
        /**
         * The revision is computed when the tile is built. The raster is only built on its first
         * access and is then reused.
         */
        val revision: String = area.revision()
        val raster: ByteArray by lazy { area.raster() }
    }

    private class MapLoad(val key: LocationMapTileCache.ChunkKey, val loaded: CompletableFuture<Boolean>, val own: Boolean)

    private data class Position(
        val world: World, val worldId: UUID, val worldName: String, val x: Int, val z: Int, val sliceY: Int?,
    )

    private data class Target(val online: Boolean, val position: Position?, val hasWorldMap: Boolean)

    /**
     * Holds the pixels per chunk key, whether any chunks are still pending, and whether the wait
     * timed out.
     */
    internal class Terrain(
        val pixels: Map<ChunkKey, IntArray>,
        /** A refresh is still outstanding for some of the requested chunks. */
        val pending: Boolean,
        /** The cold wait expired before the first queued refresh turn finished. */
        val timedOut: Boolean = false,
    )

    /**
     * A chunk snapshot limited to a vertical range, optionally cut at a fixed slice height,
     * rendered into one map pixel per block column.
     */
    data class Snapshot(val chunk: ChunkSnapshot, val minY: Int, val maxY: Int, val sliceY: Int? = null) {
        /**
         * Callers may pass their own biome lookup. By default it reads the biome from the
         * snapshot.
         */
        fun colors(biomeKeyAt: (Int, Int, Int) -> NamespacedKey = { x, y, z -> chunk.getBiome(x, y, z).key }): IntArray {
            val pixels = IntArray(256)
            repeat(256) { index ->
                val x = index % 16
                // Index 17 maps to x 1, z 1, so the result is stored row by row along z.
                val z = index / 16
                val sliceY = sliceY
                var y = (sliceY ?: chunk.getHighestBlockYAt(x, z)).coerceIn(minY, maxY)
                // A snow layer above the highest block is drawn instead of the block beneath it.
                if (sliceY == null && y < maxY && chunk.getBlockType(x, y + 1, z) == Material.SNOW) y++
                var block = chunk.getBlockData(x, y, z)
                // Air is searched downward for only 1 block when there is no slice and for 8
                // blocks below a slice, never going under minY.
                val lowerBound = max(minY, y - if (sliceY == null) 1 else 8)
                while (isAir(block.material) && y > lowerBound) {
                    y--
                    block = chunk.getBlockData(x, y, z)
                }
                // A column that is still air after the search gets a fixed pixel.
                pixels[index] = if (isAir(block.material)) MapMaterialRaster.pixel(1, 8) else {
                    val color = MapMaterialRaster.material(block.material, block.mapColor.asRGB())
                    // Without a slice, shade is 8 plus the mean height rise over the west and
                    // north neighbours. At y 70 with west 68 and north 69 this gives 8 + 3/2 = 9.
                    // Under a slice, it drops by depth, so slice 64 and y 60 give 4.
                    val shade = if (sliceY == null) {
                        val west = if (x > 0) chunk.getHighestBlockYAt(x - 1, z) else y
                        val north = if (z > 0) chunk.getHighestBlockYAt(x, z - 1) else y
                        (8 + (y - west + y - north) / 2).coerceIn(0, 15)
                    } else (8 - (sliceY - y)).coerceIn(0, 15)
                    MapMaterialRaster.pixel(
                        color, shade,
                        when (color) {
                            // Only colors 2, 8 and 9 carry a biome tint. All other colors pass 0.
                            2 -> MapBiomeTint.water(biomeKeyAt(x, y, z))
                            8 -> MapBiomeTint.vegetation(biomeKeyAt(x, y, z), false)
                            9 -> MapBiomeTint.fixedFoliage(block.material) ?: MapBiomeTint.vegetation(biomeKeyAt(x, y, z), true)
                            else -> 0
                        },
                        if (y < maxY) chunk.getBlockEmittedLight(x, y + 1, z) else block.lightEmission,
                        glow(x, y, z),
                    )
                }
            }
            return pixels
        }

        /**
         * Looks from three blocks below y to one above it. It returns the glow of the strongest
         * emitter, with the lowest one winning ties, or 0 when nothing emits.
         */
        private fun glow(x: Int, y: Int, z: Int): Int {
            var glow = 0
            var strongest = 0
            for (sampleY in max(minY, y - 3)..min(maxY, y + 1)) {
                val data = chunk.getBlockData(x, sampleY, z)
                val emission = data.lightEmission
                if (emission > strongest) {
                    strongest = emission
                    glow = MapGlow.of(data.material, emission)
                }
            }
            return glow
        }
        private fun isAir(material: Material): Boolean =
            material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR
    }

    private companion object {
        const val MAX_ENCODED_TILES = 256
        const val MAX_PROFILE_RASTER_BYTES = 480_000
        // At most four replies and four tile reads run at once.
        const val MAX_PARALLEL_REPLIES = 4
        const val MAX_SAMPLES_PER_TURN = 32
        const val MAX_PAPER_LOADS_PER_TURN = 8
        const val PAPER_BUDGET_MILLIS = 1800L
        const val TILES_COLD_WAIT_MILLIS = 300L
        const val PROFILE_COLD_WAIT_MILLIS = 1_000L
        const val OWN_SAVE_MILLIS = 5_000L
        const val OVERVIEW_BATCH = 32
        const val CACHE_RETRY_MILLIS = 5_000L
        // Kept in nanoseconds to match nanoTime values such as lastViewportRefreshAt;
        // 1_500_000_000 ns is 1.5 s.
        const val VIEWPORT_PRIORITY_NANOS = 1_500_000_000L
        // 5_000_000_000 ns is 5 s. Mixing it with the Millis constants without converting would be
        // off by a factor of one million.
        const val WORLD_LOOKUP_TTL_NANOS = 5_000_000_000L
        /** Mindest-TPS für das Hintergrund-Rendering. */
        const val MIN_BACKGROUND_TPS = 18.0
    }
}
