/*
 * Compares chunks by scaled distance rings around a center.
 */
package de.alralio.platform.bukkit.adapter

import kotlin.math.abs
import kotlin.math.max

// Orders chunks by distance from the draw center, weighting x by 3 and z by 4.
private class RenderWeightedOrder(private val centerX: Int, private val centerZ: Int) : Comparator<LocationMapTileCache.ChunkKey> {
    override fun compare(a: LocationMapTileCache.ChunkKey, b: LocationMapTileCache.ChunkKey): Int {
        val first = max(abs(a.x - centerX) * 3, abs(a.z - centerZ) * 4)
        val second = max(abs(b.x - centerX) * 3, abs(b.z - centerZ) * 4)
        // With center (0,0), both (4,0) and (0,3) score 12, while (0,4) scores 16. A ring
        // therefore reaches further in x than in z.
        return first.compareTo(second)
    }
}
