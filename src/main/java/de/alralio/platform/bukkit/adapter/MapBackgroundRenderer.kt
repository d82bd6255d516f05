/*
 * Works out, for each world, which saved chunks still need a map tile rendered or re-rendered, and
 * feeds them to a capture callback in small batches while the server is idle. scan reads every
 * region file's header times, compares them with the sampled times for each region, and builds one
 * Work per world holding per-chunk bitsets. run repeats scan every two minutes and calls step in
 * between. step either captures loaded chunks or takes the next batch from the first world that
 * has pending bits. settle clears the bits for chunks that were handled. The work list and all
 * region bitsets are shared, and are only read or changed under lock.
 */
package de.alralio.platform.bukkit.adapter

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.BitSet
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Enumerates saved region tiles and spends idle time rendering missing or outdated map cells. */
class MapBackgroundRenderer<World>(
    private val worlds: suspend () -> List<Source<World>>,
    private val sampledAt: suspend (UUID, Int, Int) -> LongArray?,
    private val capture: suspend (World, List<LocationMapTileCache.ChunkKey>) -> Set<LocationMapTileCache.ChunkKey>?,
    private val loadedChunks: (suspend (World) -> List<Pair<Int, Int>>)? = null,
    private val shouldPause: () -> Boolean = { false },
    private val allSampledAt: (suspend (UUID) -> Map<Pair<Int, Int>, LongArray>?)? = null,
    private val report: (Exception) -> Unit = {},
    private val nanoTime: () -> Long = System::nanoTime,
) {
    // A null regions path makes scan treat the world as having no files, which gives an empty but
    // complete entry.
    data class Source<World>(val id: UUID, val world: World, val regions: Path?)

    // Sums of the set bits in every region's captures and updates bitsets.
    data class Pending(val captures: Int, val updates: Int)

    data class Coverage(val total: Int, val cached: Int, val outdated: Int)

    // Chunk index is z * 32 + x within the region. A savedAt entry of 0 means the chunk is absent.
    // scan reuses the same instance while the file's modification time is unchanged, so bits
    // cleared by settle stay cleared until the file changes.
    private class Region(
        val x: Int,
        val z: Int,
        val modifiedAt: Long,
        val captures: BitSet,
        val updates: BitSet,
        val savedAt: LongArray,
        /** Chunk distance from the origin to this region's farthest occupied chunk edge. */
        val extent: Int,
    )

    private class Work<World>(
        val source: Source<World>,
        val regions: List<Region>,
        /** Whether every region file of the world yielded a region. */
        val complete: Boolean,
    ) {
        /** Power-of-two map radius in blocks that covers the farthest occupied chunk. */
        val radius = mapRadius(regions.maxOfOrNull { it.extent } ?: 0)

        private val byPosition = regions.associateBy { it.x to it.z }

        fun region(x: Int, z: Int) = byPosition[x to z]
    }

    // Guards work, workScannedAt and the region bitsets. The stalled fields are only touched
    // inside step.
    private val lock = Any()
    private var work: List<Work<World>> = emptyList()
    private var workScannedAt = 0L
    private var stalledKeys: Set<LocationMapTileCache.ChunkKey> = emptySet()
    private var stalledAttempts = 0

    // An unscanned world reports MIN_RADIUS.
    fun radius(world: UUID): Int = synchronized(lock) { work.find { it.source.id == world }?.radius } ?: MIN_RADIUS

    fun pending(world: UUID): Pending = synchronized(lock) {
        val regions = work.find { it.source.id == world }?.regions ?: emptyList()
        Pending(regions.sumOf { it.captures.cardinality() }, regions.sumOf { it.updates.cardinality() })
    }

    /** Region headers know when a chunk last changed even before its map tile is rendered. */
    fun savedAt(world: UUID, chunkX: Int, chunkZ: Int): Long? {
        // The answer is only trusted while the last scan is under 360 seconds old, otherwise the
        // result is null.
        val scanned = synchronized(lock) {
            work.find { it.source.id == world && nanoTime() - workScannedAt < MAX_SCAN_AGE_NANOS }
        } ?: return null
        // An empty world yields null even when its scan is complete.
        if (scanned.regions.isEmpty()) return null
        val region = scanned.region(Math.floorDiv(chunkX, REGION_CHUNKS), Math.floorDiv(chunkZ, REGION_CHUNKS))
        // An absent region is authoritative only once every region file was seen.
        if (region == null) return if (scanned.complete) 0L else null
        // Worked example: chunk (-1, 33) lies in region (-1, 1) at index 1 * 32 + 31 = 63.
        val index = Math.floorMod(chunkZ, REGION_CHUNKS) * REGION_CHUNKS + Math.floorMod(chunkX, REGION_CHUNKS)
        // A stored value of exactly 1 is reported as null instead of as a time.
        return region.savedAt[index].takeIf { it != 1L }
    }

    suspend fun coverage(world: UUID): Coverage? {
        // Coverage is only computed from a complete scan, so that absent regions cannot hide
        // chunks.
        val regions = synchronized(lock) { work.find { it.source.id == world && it.complete } }?.regions
            ?: return null
        // A bulk snapshot, when available, replaces a lookup per region.
        val bulk = allSampledAt?.let { it(world) ?: return null }
        var total = 0
        var cached = 0
        var outdated = 0
        for (region in regions) {
            // If the bulk map has no entry for a region, every chunk in it counts as uncached.
            // Without a bulk map, one failed per-region lookup aborts the result.
            val sampled = bulk?.get(region.x to region.z) ?: if (bulk == null) sampledAt(world, region.x, region.z) ?: return null else LongArray(REGION_CHUNKS * REGION_CHUNKS)
            region.savedAt.indices.forEach { index ->
                if (region.savedAt[index] == 0L) return@forEach
                total++
                if (sampled[index] > 0L) {
                    cached++
                    if (sampled[index] < region.savedAt[index]) outdated++
                }
            }
        }
        return Coverage(total, cached, outdated)
    }

    // Loops until cancelled. The first pass always scans. scannedAt is only set after a successful
    // scan, so a failed scan is retried after the 30-second failure delay. Cancellation is
    // rethrown so the coroutine can stop.
    suspend fun run() {
        var scannedAt: Long? = null
        while (true) {
            try {
                val now = System.nanoTime()
                if (scannedAt == null || now - scannedAt >= SCAN_INTERVAL_NANOS) {
                    scan()
                    scannedAt = now
                }
                if (shouldPause()) delay(PAUSE_MILLIS)
                else if (!step()) delay(IDLE_MILLIS)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
                delay(FAILURE_DELAY_MILLIS)
            }
        }
    }

    suspend fun scan() {
        val previous = synchronized(lock) { work }.associateBy { it.source.id }
        val scanned = worlds().map { source ->
            val known = previous[source.id]?.regions?.associateBy { it.x to it.z }.orEmpty()
            val files = source.regions?.let(MapRegionFiles::list) ?: emptyList()
            val regions = files.mapNotNull { file ->
                val modifiedAt = try {
                    Files.getLastModifiedTime(file.path).toMillis()
                } catch (e: NoSuchFileException) {
                    // A file removed between listing and stat is dropped, which makes the world
                    // incomplete.
                    return@mapNotNull null
                }
                known[file.x to file.z]?.takeIf { it.modifiedAt == modifiedAt }
                    ?: region(source.id, file, modifiedAt)
            }
            Work(source, regions, complete = regions.size == files.size)
        }
        // The list is replaced in one step, so readers see either the old scan or the new one.
        synchronized(lock) {
            work = scanned
            workScannedAt = nanoTime()
        }
    }

    private suspend fun region(world: UUID, file: MapRegionFiles.Region, modifiedAt: Long): Region? {
        val savedAt = MapRegionFiles.savedAt(file.path) ?: return null
        val sampled = sampledAt(world, file.x, file.z) ?: return null
        val captures = BitSet(savedAt.size)
        val updates = BitSet(savedAt.size)
        var extent = 0
        savedAt.indices.forEach { index ->
            if (savedAt[index] == 0L) return@forEach
            // Worked example: in region (-1, 0), index 33 gives chunk x = -32 + 1 = -31 and z = 1.
            val x = file.x * REGION_CHUNKS + index % REGION_CHUNKS
            val z = file.z * REGION_CHUNKS + index / REGION_CHUNKS
            // Takes the farther edge of each chunk: chunk 5 reaches edge 6, and chunk -31 reaches
            // 31.
            extent = maxOf(extent, -x, x + 1, -z, z + 1)
            // A chunk never sampled needs a capture, and one saved after its sample needs an
            // update. These are exclusive.
            if (sampled[index] == 0L) captures.set(index)
            else if (savedAt[index] > sampled[index]) updates.set(index)
        }
        return Region(file.x, file.z, modifiedAt, captures, updates, savedAt, extent)
    }

    suspend fun step(): Boolean {
        // With a loaded-chunk source only loaded chunks are rendered, and false tells run to idle.
        loadedChunks?.let { samplers ->
            captureLoaded(samplers)
            return false
        }
        val next = synchronized(lock) {
            // Worlds are served in list order, so later worlds wait until earlier ones have no
            // pending bits.
            work.firstNotNullOfOrNull { world -> next(world)?.let { world.source to it } }
        } ?: return false
        val (source, keys) = next
        // A null result drops the world from the work list.
        val settled = capture(source.world, keys)
        if (settled == null) {
            // The world stays out of the list until the next scan adds it back.
            synchronized(lock) { work = work.filterNot { it.source.id == source.id } }
            return true
        }
        settle(settled)
        // A capture that settles nothing would keep returning the same set first, permanently
        // starving the worlds behind it.
        if (settled.isNotEmpty()) {
            stalledAttempts = 0
        } else {
            // Counts consecutive empty results for the same key set. A different set restarts the
            // count at 1.
            stalledAttempts = if (stalledKeys == keys.toSet()) stalledAttempts + 1 else 1
            stalledKeys = keys.toSet()
            if (stalledAttempts >= MAX_STALLED_ATTEMPTS) {
                // After three empty tries the keys are cleared as if captured. They only come back
                // when their region file's time changes.
                settle(stalledKeys)
                stalledAttempts = 0
            }
        }
        return true
    }

    /** Captures the pending chunks that are currently loaded, in batches, world by world. */
    private suspend fun captureLoaded(loadedChunks: suspend (World) -> List<Pair<Int, Int>>) {
        synchronized(lock) { work }.forEach { world ->
            if (world.regions.none { !it.captures.isEmpty || !it.updates.isEmpty }) return@forEach
            val loaded = loadedChunks(world.source.world)
            // Keeps only the loaded chunks whose capture or update bit is set, reading the bits
            // under lock.
            val keys = synchronized(lock) {
                val byPosition = world.regions.associateBy { it.x to it.z }
                loaded.filter { (x, z) ->
                    val region = byPosition[Math.floorDiv(x, REGION_CHUNKS) to Math.floorDiv(z, REGION_CHUNKS)] ?: return@filter false
                    val index = Math.floorMod(z, REGION_CHUNKS) * REGION_CHUNKS + Math.floorMod(x, REGION_CHUNKS)
                    region.captures[index] || region.updates[index]
                }.map { (x, z) -> LocationMapTileCache.ChunkKey(world.source.id, x, z, null) }
            }
            for (batch in keys.chunked(BATCH_SIZE)) {
                // A pause aborts all remaining worlds, not just the current batch.
                if (shouldPause()) return
                // Unlike step, a null result only stops this world's batches and keeps the world
                // in the list.
                val settled = capture(world.source.world, batch) ?: break
                settle(settled)
            }
        }
    }

    // Collects up to BATCH_SIZE keys, region by region, taking capture bits before update bits
    // within each region.
    private fun next(world: Work<World>): List<LocationMapTileCache.ChunkKey>? {
        val keys = mutableListOf<LocationMapTileCache.ChunkKey>()
        run {
            world.regions.forEach { region ->
                listOf(region.captures, region.updates).forEach { pending ->
                    var index = pending.nextSetBit(0)
                    while (index >= 0 && keys.size < BATCH_SIZE) {
                        keys += LocationMapTileCache.ChunkKey(world.source.id, region.x * REGION_CHUNKS + index % REGION_CHUNKS, region.z * REGION_CHUNKS + index / REGION_CHUNKS, null)
                        index = pending.nextSetBit(index + 1)
                    }
                }
                // Stops scanning regions once the batch is full.
                if (keys.size == BATCH_SIZE) return@run
            }
        }
        // Null lets step move on to the next world.
        return keys.takeIf { it.isNotEmpty() }
    }

    private fun settle(keys: Set<LocationMapTileCache.ChunkKey>) {
        synchronized(lock) {
            keys.forEach { key ->
                val regionX = Math.floorDiv(key.x, REGION_CHUNKS)
                val regionZ = Math.floorDiv(key.z, REGION_CHUNKS)
                // Keys for unknown worlds or regions, such as a world dropped during capture, are
                // ignored.
                val region = work.find { it.source.id == key.world }?.regions?.find { it.x == regionX && it.z == regionZ } ?: return@forEach
                val index = Math.floorMod(key.z, REGION_CHUNKS) * REGION_CHUNKS + Math.floorMod(key.x, REGION_CHUNKS)
                region.captures.clear(index)
                region.updates.clear(index)
            }
        }
    }

    companion object {
        /** Chunks captured per batch. */
        const val BATCH_SIZE = 8
        private const val REGION_CHUNKS = 32
        // Smallest map radius in blocks.
        private const val MIN_RADIUS = 512
        // One unavailable chunk must not occupy the renderer forever.
        private const val MAX_STALLED_ATTEMPTS = 3
        private const val SCAN_INTERVAL_NANOS = 120_000_000_000L
        /**
         * Three scan intervals, so one missed scan does not invalidate savedAt.
         */
        private const val MAX_SCAN_AGE_NANOS = 360_000_000_000L
        private const val PAUSE_MILLIS = 500L
        private const val IDLE_MILLIS = 5_000L
        private const val FAILURE_DELAY_MILLIS = 30_000L

        /** Rounds the extent in blocks up to a power of two, at least [MIN_RADIUS]. */
        private fun mapRadius(extentInChunks: Int): Int {
            val blocks = extentInChunks * 16
            // Subtracting 1 keeps exact powers of two: 1024 stays 1024, while 528 becomes 1024.
            return if (blocks <= MIN_RADIUS) MIN_RADIUS else Integer.highestOneBit(blocks - 1) shl 1
        }
    }
}
