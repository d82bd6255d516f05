/*
 * Keeps a bounded in-memory store of per-chunk pixel surfaces in front of a suspending bulk reader
 * for stored samples and a lookup of chunk save times. load serves hits from memory and reads the
 * rest from storage, while probes, loads and needsRefresh pick the keys stale enough to re-check;
 * put, markUnloaded and markMissing record what those checks found. One lock guards all four maps,
 * and each map is kept in access order so trimming drops the least recently used entry. Surface
 * ages use monotonic nanoTime, while save times are compared in wall-clock milliseconds.
 */
package de.alralio.platform.bukkit.adapter

import java.util.UUID

/** In-memory chunk surfaces in front of the stored tile cache, with expiry for disk reads, unloaded probes and missing chunks. */
internal class MapSurfaceCache(
    private val read: suspend (List<LocationMapTileCache.ChunkKey>) -> Map<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>,
    private val savedAt: (LocationMapTileCache.ChunkKey) -> Long?,
    private val maxChunks: Int = MAX_CHUNKS,
    private val nanoTime: () -> Long = System::nanoTime,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    /**
     * Access-ordered, so every get moves an entry to the end and the first key is the least
     * recently used; containsKey checks do not reorder.
     */
    private val surfaces = LinkedHashMap<LocationMapTileCache.ChunkKey, Surface>(64, 0.75f, true)
    /**
     * Keyed by tile, not chunk, so one read marks every chunk of that tile as fetched.
     */
    private val diskReads = LinkedHashMap<LocationMapTileCache.TileKey, Long>(64, 0.75f, true)
    private val unloadedProbes = LinkedHashMap<LocationMapTileCache.ChunkKey, Long>(64, 0.75f, true)
    /**
     * Keyed by column with sliceY cleared, so one missing mark covers every slice of it.
     */
    private val missingChunks = LinkedHashMap<LocationMapTileCache.ChunkKey, Long>(64, 0.75f, true)

    suspend fun load(keys: List<LocationMapTileCache.ChunkKey>): Map<LocationMapTileCache.ChunkKey, IntArray> {
        val cached = LinkedHashMap<LocationMapTileCache.ChunkKey, IntArray>()
        // A key with no surface whose tile was read within the TTL is neither returned nor reread.
        val unread = synchronized(lock) {
            val now = nanoTime()
            val unread = ArrayList<LocationMapTileCache.ChunkKey>()
            keys.forEach { key ->
                surfaces[key]?.let { cached[key] = it.pixels }
                if (key in cached) return@forEach
                val readAt = diskReads[key.tile]
                if (readAt == null || now - readAt >= SURFACE_TTL_NANOS) unread += key
            }
            unread
        }
        if (unread.isEmpty()) return cached

        // Runs outside the lock so other callers are not blocked while it suspends.
        val stored = read(unread)
        synchronized(lock) {
            val now = nanoTime()
            unread.map(LocationMapTileCache.ChunkKey::tile).distinct().forEach {
                diskReads[it] = now
                trim(diskReads, maxChunks)
            }
            // A surface put while the read was suspended wins over the stored sample. A stored
            // sample's verifiedAt is backdated by its age, capped at 60 s: one checked 20 s ago
            // turns stale after 40 more seconds, and one older than a minute is stale at once.
            unread.forEach { key ->
                stored[key]?.takeIf { key !in surfaces }?.let { sample ->
                    val ageNanos = (currentTimeMillis() - sample.checkedAtMillis)
                        .coerceIn(0, 60_000L) * 1_000_000
                    store(key, Surface(sample.pixels, sample.checkedAtMillis, now - ageNanos))
                }
                (surfaces[key]?.pixels ?: stored[key]?.pixels)?.let { cached[key] = it }
            }
        }
        return cached
    }

    fun put(
        key: LocationMapTileCache.ChunkKey,
        sample: LocationMapTileCache.Sample,
    ) = synchronized(lock) {
        // Clears earlier unloaded and missing marks so they no longer hold back probes or loads
        // for this key.
        missingChunks.remove(column(key))
        unloadedProbes.remove(key)
        store(key, Surface(sample.pixels, sample.checkedAtMillis, nanoTime()))
    }

    /**
     * Any recorded read of the tile counts, however old.
     */
    fun holds(key: LocationMapTileCache.ChunkKey): Boolean = synchronized(lock) { key in surfaces || key.tile in diskReads }

    fun surfaceCounts(): Map<UUID, Int> = synchronized(lock) {
        // Only whole-column surfaces, with sliceY null, are counted.
        surfaces.keys.filter { it.sliceY == null }.groupingBy(LocationMapTileCache.ChunkKey::world).eachCount()
    }

    fun probes(keys: List<LocationMapTileCache.ChunkKey>): List<LocationMapTileCache.ChunkKey> = synchronized(lock) {
        val now = nanoTime()
        // Sorting on a Boolean puts keys without a surface first; the sort is stable, so input
        // order holds within each group.
        keys.filter { needsProbe(it, now) }.sortedBy { it in surfaces }
    }

    fun loads(keys: List<LocationMapTileCache.ChunkKey>): List<LocationMapTileCache.ChunkKey> = synchronized(lock) {
        val now = nanoTime()
        keys.filter { needsLoad(it, now) }.sortedBy { it in surfaces }
    }

    fun needsRefresh(
        probes: List<LocationMapTileCache.ChunkKey>,
        loads: List<LocationMapTileCache.ChunkKey>,
    ): Boolean = synchronized(lock) {
        val now = nanoTime()
        probes.any { needsProbe(it, now) } || loads.any { needsLoad(it, now) }
    }

    /**
     * If a known save time is not after the surface's check, the surface still matches and only
     * verifiedAt is renewed; otherwise probing the key is held off for 5 s. The let yields Unit,
     * so run runs only when no surface qualifies.
     */
    fun markUnloaded(key: LocationMapTileCache.ChunkKey) = synchronized(lock) {
        surfaces[key]?.takeIf { isSavedSince(key, it) == false }?.let { it.verifiedAt = nanoTime() }
            ?: run {
                unloadedProbes[key] = nanoTime()
                trim(unloadedProbes, maxChunks * 2)
            }
    }

    fun markMissing(key: LocationMapTileCache.ChunkKey) = synchronized(lock) {
        missingChunks[column(key)] = nanoTime()
        trim(missingChunks, maxChunks)
    }

    private fun needsProbe(key: LocationMapTileCache.ChunkKey, now: Long): Boolean =
        isStale(key, now) && unloadedProbes[key]?.let { now - it < UNLOADED_PROBE_TTL_NANOS } != true

    /**
     * Also needs a save since the check or an unknown save time, and no missing mark on the column
     * within 120 s.
     */
    private fun needsLoad(key: LocationMapTileCache.ChunkKey, now: Long): Boolean =
        isStale(key, now) &&
            isSavedSince(key, surfaces[key]) != false &&
            missingChunks[column(key)]?.let { now - it < MISSING_CHUNK_TTL_NANOS } != true

    /**
     * A key with no surface is always stale.
     */
    private fun isStale(key: LocationMapTileCache.ChunkKey, now: Long): Boolean =
        surfaces[key]?.let { now - it.verifiedAt >= SURFACE_TTL_NANOS } != false

    /** Null when no save time is known; true when the chunk may have been saved after the surface was checked. */
    private fun isSavedSince(key: LocationMapTileCache.ChunkKey, surface: Surface?): Boolean? = savedAt(key)
        ?.also { savedAt ->
            if (surface != null &&
                savedAt > 0L &&
                currentTimeMillis() - surface.checkedAtMillis >= SAVE_TIME_TRUST_MILLIS
            ) {
                // A surface checked a day or more ago counts as outdated whenever a positive save
                // time exists. Otherwise a save up to 1 s before the check still counts: checked
                // at 10_000 ms, saved at 9_500 gives 10_500 > 10_000, true; saved at 8_000 gives
                // false.
                return true
            }
        }
        ?.let { it > 0L && (surface == null || it + 1_000L > surface.checkedAtMillis) }

    private fun store(
        key: LocationMapTileCache.ChunkKey,
        surface: Surface,
    ) {
        surfaces[key] = surface
        if (surfaces.size <= maxChunks) return
        val oldest = surfaces.keys.first()
        // Forgetting the tile's read lets the next load fetch this chunk from storage again.
        surfaces.remove(oldest)
        diskReads.remove(oldest.tile)
    }

    private fun column(key: LocationMapTileCache.ChunkKey) = key.copy(sliceY = null)

    private fun <K, V> trim(map: LinkedHashMap<K, V>, size: Int) {
        // Drops only the eldest entry; every caller inserts at most one key before trimming.
        if (map.size > size) map.remove(map.keys.first())
    }

    /**
     * checkedAtMillis is wall-clock time from the sample; verifiedAt is the nanoTime of the last
     * confirmation.
     */
    private class Surface(
        val pixels: IntArray,
        val checkedAtMillis: Long,
        var verifiedAt: Long,
    )

    companion object {
        private const val MAX_CHUNKS = 4096
        /**
         * 60 s, 5 s, 120 s and 24 h respectively.
         */
        const val SURFACE_TTL_NANOS = 60_000_000_000L
        const val UNLOADED_PROBE_TTL_NANOS = 5_000_000_000L
        const val MISSING_CHUNK_TTL_NANOS = 120_000_000_000L
        const val SAVE_TIME_TRUST_MILLIS = 24 * 60 * 60_000L
    }
}
