/*
 * Reads cached samples for a list of chunk keys as a suspendable task.
 */
package de.alralio.platform.bukkit.adapter

private class SurfaceReadTask(private val receiver: BukkitPlayerLocationMap, private val keys: List<LocationMapTileCache.ChunkKey>) {
    // Only the first cache failure is reported; failures yield null.
    suspend operator fun invoke(): Map<LocationMapTileCache.ChunkKey, LocationMapTileCache.Sample>? = try {
        receiver.tileCache.read(keys)
    } catch (failure: Exception) {
        if (receiver.cacheErrorReported.compareAndSet(false, true)) receiver.reportMapError(failure)
        // Callers must treat null as a failed read, not as an empty result.
        null
    }
}
