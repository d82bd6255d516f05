/*
 * Compares chunks by square rings around a center.
 */
package de.alralio.platform.bukkit.adapter

import kotlin.math.abs
import kotlin.math.max

// Orders chunks by Chebyshev distance from the draw center.
private class RenderDistanceOrder(private val centerX: Int, private val centerZ: Int) : Comparator<LocationMapTileCache.ChunkKey> {
    override fun compare(a: LocationMapTileCache.ChunkKey, b: LocationMapTileCache.ChunkKey): Int {
        // With center (0,0), chunk (4,4) scores 4 and chunk (3,-5) scores 5, so (4,4) sorts first.
        return max(abs(a.x - centerX), abs(a.z - centerZ)).compareTo(max(abs(b.x - centerX), abs(b.z - centerZ)))
    }
}
