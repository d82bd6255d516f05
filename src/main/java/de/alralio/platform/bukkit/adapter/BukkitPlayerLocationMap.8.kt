/*
 * Serves terrain pixels for a map viewport from a surface cache and queues a refresh when cached
 * chunks are stale. terrain returns cached pixels at once when it has any. When the cache is
 * empty, it waits a bounded time for the first queued refresh turn. refresh runs one at a time
 * under a mutex, renders the chunks, and passes the collected samples to a disk-write channel. The
 * world helpers record the normal-environment worlds and keep that list for five seconds. All
 * lateinit fields must be set before any call.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapFeatures
import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.ChunkKey
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.Sample
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.bukkit.Bukkit
import org.bukkit.World
import java.lang.reflect.Method
import java.util.UUID

class BukkitPlayerLocationMap : PlayerLocationMapInterface {
    @Volatile private lateinit var mapFeatures: MapFeatures
    /**
     * refresh holds this lock for its whole body, so only one refresh renders and drains
     * pendingSamples at a time.
     */
    private lateinit var renderSlot: Mutex
    private lateinit var diskWrites: Channel<Map<ChunkKey, Sample>>
    private lateinit var pendingSamples: MutableMap<ChunkKey, Sample>
    private var paperChunkLoader: Method? = null
    @Volatile private lateinit var overviewWorlds: Set<UUID>
    @Volatile private var recentWorlds: RecentWorlds? = null
    @Volatile private var lastViewportRefreshAt: Long = 0L
    private lateinit var surfaces: MapSurfaceCache
    private lateinit var refreshQueue: MapRefreshQueue<World>
    private class RecentWorlds(val worlds: List<World>, val lookedUpAt: Long)
    internal class Terrain(
        val pixels: Map<ChunkKey, IntArray>,
        /** A refresh is still outstanding for some of the requested chunks. */
        val pending: Boolean,
        /** The cold wait expired before the first queued refresh turn finished. */
        val timedOut: Boolean = false,
    )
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

}
