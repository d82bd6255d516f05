/*
 * Loads chunks for Bukkit worlds, snapshots their colours and caches the results as map surface
 * samples. fillViewport drives this: it asks the surface cache which keys need loading, checks or
 * starts chunk loads on the next tick, awaits them, then snapshots the loaded chunks and stores
 * each sample in both the surface cache and pendingSamples. A semaphore limits how many loads made
 * through the reflectively found getChunkAtAsync can run at once. The nested background renderer
 * and the weather lookup also read world state through the bridge's tick helpers.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.WorldMapWeather
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.ChunkKey
import de.alralio.platform.bukkit.adapter.LocationMapTileCache.Sample
import java.lang.reflect.Method
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Semaphore
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import org.bukkit.Bukkit
import org.bukkit.Chunk
import org.bukkit.World
import org.bukkit.WorldType
import org.bukkit.plugin.java.JavaPlugin

class BukkitPlayerLocationMap(
    plugin: JavaPlugin,
    private val bridge: BukkitGamePlatformBridge,
) : PlayerLocationMapInterface {
    private val surfaces = MapSurfaceCache()
    private val pendingSamples = mutableMapOf<ChunkKey, Sample>()
    /**
     * Each permit is given back once its load future completes, or at once if the reflective call
     * throws.
     */
    private val paperLoadSlots = Semaphore(PAPER_CHUNK_LOAD_LIMIT)
    /**
     * This is null when World has no (int, int, boolean) getChunkAtAsync method; loadExistingChunk
     * then always returns null, and unloaded chunks are skipped.
     */
    private val paperChunkLoader: Method? = runCatching {
        World::class.java.getMethod(
            "getChunkAtAsync",
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
        )
    }.getOrNull()
    /**
     * The world filter accepts only NORMAL environments whose world type is not FLAT.
     */
    private val backgroundRenderer: MapBackgroundRenderer<World> = object : MapBackgroundRenderer<World>(
        plugin,
        "mc-connect-map",
        { bridge.sendFailure("map background: $it") },
        { it.environment == World.Environment.NORMAL && it.worldType != WorldType.FLAT },
        { World.Environment.values().indexOf(it.environment) + 8 },
    ) {
        override fun reference(world: World, block: () -> Unit) {
            val runnable = Runnable {
                // If the uid no longer resolves to this same World instance, z is 0 and no heights
                // are read.
                val z =
                    if (Bukkit.getWorld(world.uid) !== world) 0
                    else colorZ(world.getHighestBlockAt(0, 0).y.toDouble(), world.minHeight, world.maxHeight - world.minHeight)
                bridge.onSharedTick { reference(position in slices.keys, 0.0, z, block) }
            }
            // On the primary thread this runs inline; otherwise it tries the global region
            // scheduler and falls back to the classic scheduler if that call throws.
            if (Bukkit.isPrimaryThread()) runnable.run()
            else {
                try { Bukkit.getGlobalRegionScheduler().execute(plugin, runnable) } catch (e: Throwable) {
                    Bukkit.getScheduler().runTask(plugin, runnable)
                }
            }
        }

        override fun buffer(width: Int, height: Int) = bridge.buffer(width, height)
        // This gathers loaded chunks from every worldMapWorlds entry, not only the given world;
        // awaitShared is used when onSharedTick yields null.
        override fun chunks(world: World) = bridge.onSharedTick { worldMapWorlds().flatMap { it.loadedChunks.toList() } }
            ?: bridge.awaitShared { worldMapWorlds().flatMap { it.loadedChunks.toList() } }
    }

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

    private class MapLoad(val key: ChunkKey, val loaded: CompletableFuture<Boolean>, val own: Boolean)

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

    private companion object
}
