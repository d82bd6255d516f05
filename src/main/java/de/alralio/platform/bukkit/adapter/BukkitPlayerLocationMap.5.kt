/*
 * Builds map samples for a list of chunk keys in a Bukkit world, one capture at a time under a
 * mutex. On the next tick it checks the world is still current, reuses chunks that are already
 * loaded and asks for saved ones otherwise. It then awaits each load, snapshots ready chunks in
 * small per-tick batches and renders them on the default dispatcher. Samples go into the tile
 * cache or a pending map, and the pending map is always sent to the disk-write channel when the
 * capture ends.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.ChunkKey
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.Sample
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import org.bukkit.World
import java.util.concurrent.CompletableFuture

/** Reads Bukkit chunk data for player location map tiles. */
class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    private val tileCache: LocationMapTileCache,
    private val scope: CoroutineScope,
) : PlayerLocationMapInterface {
    /**
     * own is true only when this capture requested the load, not when the chunk was already
     * loaded.
     */
    private class MapLoad(
        val key: ChunkKey,
        val loaded: CompletableFuture<Boolean>,
        val own: Boolean,
    )

    // Serialises chunk capture and rendering.
    private val renderSlot = Mutex()
    private val diskWrites = Channel<Map<ChunkKey, LocationMapTileCache.Sample>>(Channel.UNLIMITED)
    private val pendingSamples = mutableMapOf<ChunkKey, Sample>()
    private val surfaces = MapSurfaceCache()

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
                    else loadSavedChunk(world, key.x, key.z)?.let { saved -> MapLoad(key, saved, own = true) }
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
                    val pixels = withContext(Dispatchers.Default) { renderPixels(snapshot) }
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

    private companion object
}
