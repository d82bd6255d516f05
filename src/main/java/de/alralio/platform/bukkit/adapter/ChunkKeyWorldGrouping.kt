/*
 * Adapts any iterable of chunk keys to Kotlin's lazy Grouping, so that per-world eachCount, fold
 * or aggregate can run without building intermediate lists.
 */
package de.alralio.platform.bukkit.adapter

// Groups chunk keys by their world.
private class ChunkKeyWorldGrouping(private val source: Iterable<LocationMapTileCache.ChunkKey>) : Grouping<LocationMapTileCache.ChunkKey, Any> {

    override fun sourceIterator(): Iterator<LocationMapTileCache.ChunkKey> {
        return source.iterator()
    }

    /**
     * The key is typed Any, so worlds are told apart by their own equality.
     */
    override fun keyOf(element: LocationMapTileCache.ChunkKey): Any {
        return element.world
    }
}
