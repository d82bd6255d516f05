/*
 * Adapts the shared player location map to a Bukkit server by holding the state its rendering
 * needs. Flag state sits in volatile fields behind a mutex, encoded tiles live in a bounded LRU,
 * and unsaved samples reach a disk writer through a conflated channel. Paper-only methods are held
 * as reflective handles that are null elsewhere. Replies and tile reads get separate IO
 * dispatchers capped at four, and the refresh queue runs on the injected scope with the reply
 * dispatcher.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapFeatures
import de.alralio.application.server.PlayerLocationMapInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import org.bukkit.Bukkit
import org.bukkit.World
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The mapFeatures argument seeds both the flag field and backgroundRender, so they start in
 * agreement. The persist callbacks are suspend functions and need a coroutine, while
 * reportMapError is a plain function.
 */
internal class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    private val scope: CoroutineScope,
    private val showPlayers: Boolean,
    private val persistFeatures: suspend (MapFeatures) -> Unit,
    private val persistCacheLimit: suspend (Long) -> Unit,
    private val persistBackgroundRender: suspend (Boolean) -> Unit,
    private val reportMapError: (Exception) -> Unit,
    mapFeatures: MapFeatures,
) : PlayerLocationMapInterface {
    /** Aktuelle Flagstände für die Render-Entscheidungen dieses Adapters. */
    @Volatile
    private var mapFeatures: MapFeatures = mapFeatures

    /** Hält Schreibvorgänge auf die Flags seriell. */
    private val featuresLock = Mutex()

    /** Hält Tile-Renderer und Brücken-Lesezugriff aus mehreren Kanälen derselben Instanz seriell. */
    private val renderSlot = Mutex()

    /** Dispatcher für Antworten. Nebenläufigkeit ist gedeckelt. */
    private val replies = Dispatchers.IO.limitedParallelism(MAX_PARALLEL_REPLIES)

    /** Dispatcher für Tile-Lesungen. Nebenläufigkeit ist gedeckelt. */
    private val tileReads = Dispatchers.IO.limitedParallelism(MAX_PARALLEL_REPLIES)

    /** LRU-Cache kodierter Tiles, begrenzt auf MAX_ENCODED_TILES Einträge. */
    private val encodedTiles: LinkedHashMap<LocationMapTileCache.TileKey, EncodedTile> =
        object : LinkedHashMap<LocationMapTileCache.TileKey, EncodedTile>(16, 0.75f, true) {
            // The map was built with accessOrder true, so every get or put moves its key to the
            // tail and the head is the least recently used tile. Returning true once size exceeds
            // 256 drops that head right after an insert: the 257th distinct key evicts the oldest,
            // which keeps at most 256 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LocationMapTileCache.TileKey, EncodedTile>): Boolean =
                size > MAX_ENCODED_TILES
        }

    /** Dauerhafter Sample-Cache. */
    private val tileCache = LocationMapTileCache()

    /** Übergibt Sample-Snapshots an den Plattenschreiber; nur der neueste bleibt erhalten. */
    private val diskWrites = Channel<Map<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>>(
        capacity = Channel.CONFLATED,
    )

    /** Noch nicht geschriebene Samples. */
    private val pendingSamples = mutableMapOf<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>()

    /** Ob ein Cache-Fehler bereits gemeldet wurde. */
    private val cacheErrorReported = AtomicBoolean(false)

    /** Begrenzt gleichzeitige Chunk-Ladevorgänge über Paper. */
    private val paperLoadSlots = Semaphore(MAX_PAPER_LOADS_PER_TURN * 4)

    /** Paper-Methode zum asynchronen Chunk-Laden, falls vorhanden. */
    private val paperChunkLoader = runCatching {
        // getMethod finds only the public overload taking two ints. Where World lacks it, the
        // thrown exception becomes null via runCatching, and callers must read null as no Paper
        // support. The TPS lookup below follows the same pattern on the server class.
        World::class.java.getMethod("getChunkAtAsyncUrgently", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
    }.getOrNull()
    /** Paper-Methode zum Lesen der TPS, falls vorhanden. */
    private val paperTps = runCatching { Bukkit.getServer().javaClass.getMethod("getTPS") }.getOrNull()

    /** IDs der Welten für die Übersichtskarte. */
    @Volatile
    private var overviewWorlds: Set<UUID> = emptySet()

    /** Zuletzt nachgeschlagene Weltliste mit Zeitpunkt der Abfrage. */
    @Volatile
    private var recentWorlds: RecentWorlds? = null

    /** Ob das Hintergrund-Rendering aktiv ist. */
    @Volatile
    private var backgroundRender: Boolean = mapFeatures.backgroundRender

    /** `nanoTime` der letzten Viewport-Aktualisierung. */
    @Volatile
    private var lastViewportRefreshAt: Long = 0L

    /** Render-Metriken dieser Instanz. */
    private val renderMetrics = MapRenderMetrics()

    /** Hintergrund-Renderer für die Welten. */
    private val backgroundRenderer = MapBackgroundRenderer<World>(
        WorldSourceBudget(
            configuredUnitsPerTurn = CHUNK_SWEEP_PER_TURN,
            cutCreditAbove = MIN_BACKGROUND_TPS,
            healthySleepMillis = BACKGROUND_HEALTHY_SLEEP_MILLIS,
            lagSleepMillis = BACKGROUND_LAG_SLEEP_MILLIS,
            shutdownSleepMillis = BACKGROUND_SHUTDOWN_SLEEP_MILLIS,
        ),
    )

    /** Cache der Kartenoberflächen. */
    private val surfaces = MapSurfaceCache(renderMetrics)

    /** Warteschlange für Kartenaktualisierungen. */
    private val refreshQueue = MapRefreshQueue<World>(
        requestCapacity = REFRESH_REQUEST_QUEUE,
        maxActiveReads = MAX_PARALLEL_REPLIES,
        readTimeoutMillis = CHUNK_TIMEOUT_MILLIS,
        scope = scope,
        readers = replies,
    )

    /** Weltliste mit dem Zeitpunkt ihrer Abfrage. */
    private class RecentWorlds(val worlds: List<World>, val lookedUpAt: Long)

    private companion object {
        const val MAX_ENCODED_TILES = 256
        const val MAX_PROFILE_RASTER_BYTES = 480_000
        // Used for both limitedParallelism views and for the refresh queue's read cap, so at most
        // four replies and four tile reads run at once.
        const val MAX_PARALLEL_REPLIES = 4
        const val MAX_SAMPLES_PER_TURN = 32
        // Multiplied by four for paperLoadSlots, giving 32 permits for concurrent Paper chunk
        // loads.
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
