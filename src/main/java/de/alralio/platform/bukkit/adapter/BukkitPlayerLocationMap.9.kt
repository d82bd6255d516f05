/*
 * Answers the map's read-only queries: which visible players stand inside each world's render
 * square, per-world map metadata, weather at a point, and cache and render statistics. Player,
 * world and weather reads run inside bridge.onServerThread. cacheStats first takes the world list
 * that way, then reads tile-cache totals on Dispatchers.IO. It merges them with in-memory surface
 * counts, background-renderer coverage and render-rate metrics into one state per world. The
 * volatile backgroundRender and mapFeatures values are reported as they stand when a call reads
 * them.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapCacheStats
import de.alralio.application.server.MapFeatures
import de.alralio.application.server.MapRenderProgress
import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.WorldMap
import de.alralio.application.server.WorldMapCacheStats
import de.alralio.application.server.WorldMapPlayer
import de.alralio.application.server.WorldMapWeather
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bukkit.GameMode
import org.bukkit.World
import org.bukkit.potion.PotionEffectType
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.roundToInt

// This file shows part of the class BukkitPlayerLocationMap. It covers the
// player, world, weather and cache-statistics queries. Members used here and declared elsewhere:
//   private fun backgroundPauseReason(): String?
//   private fun worldMapWorlds(): List<World>
//   private fun worldWeatherOnServer(x: Int, z: Int, world: String): WorldMapWeather
class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    private val showPlayers: Boolean,
    private val reportMapError: (Exception) -> Unit,
    @Volatile private var mapFeatures: MapFeatures,
    tileCache: LocationMapTileCache,
    paperChunkLoader: Method?,
    initialBackgroundRender: Boolean,
    renderMetrics: MapRenderMetrics,
    backgroundRenderer: MapBackgroundRenderer<World>,
    surfaces: MapSurfaceCache,
) : PlayerLocationMapInterface {
    private val tileCache = tileCache
    /**
     * Flips to true on the first failing surfaceStats call and is never reset, so later failures
     * stay silent for the life of this object.
     */
    private val cacheErrorReported = AtomicBoolean()
    private val paperChunkLoader = paperChunkLoader
    @Volatile private var backgroundRender = initialBackgroundRender
    private val renderMetrics = renderMetrics
    private val backgroundRenderer = backgroundRenderer
    private val surfaces = surfaces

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
        worldWeatherOnServer(x, z, world)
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

}
