/*
 * Reads the check values for one region, given by world UUID and region coordinates, from the tile
 * cache as a suspendable task.
 */
package de.alralio.platform.bukkit.adapter

import java.util.UUID

private class RegionChecksTask(private val receiver: BukkitPlayerLocationMap, private val world: UUID, private val regionX: Int, private val regionZ: Int) {
    // Only the first cache failure is reported; failures yield null.
    suspend operator fun invoke(): LongArray? = try {
        receiver.tileCache.regionChecks(world, regionX, regionZ)
    } catch (failure: Exception) {
        // The flag is shared with the other cache tasks, so once any of them reports, later
        // failures stay silent. The atomic compareAndSet keeps this true when failures happen
        // concurrently.
        if (receiver.cacheErrorReported.compareAndSet(false, true)) receiver.reportMapError(failure)
        null
    }
}
