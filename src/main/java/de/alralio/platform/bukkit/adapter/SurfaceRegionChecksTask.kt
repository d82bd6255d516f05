/*
 * Loads one world's region check arrays from the tile cache, keyed by Int pairs, as a suspendable
 * task.
 */
package de.alralio.platform.bukkit.adapter

import java.util.UUID

private class SurfaceRegionChecksTask(private val receiver: BukkitPlayerLocationMap, private val world: UUID) {
    // Only the first cache failure is reported; failures yield null.
    suspend operator fun invoke(): Map<Pair<Int, Int>, LongArray>? = try {
        receiver.tileCache.surfaceRegionChecks(world)
    } catch (failure: Exception) {
        // This uses the same one-time flag as the other cache tasks, so a failure returns null
        // even when it goes unreported.
        if (receiver.cacheErrorReported.compareAndSet(false, true)) receiver.reportMapError(failure)
        null
    }
}
