/*
 * Sorts pairs by their chunk key's tileIndex only, so pairs with equal indices compare equal.
 */
package de.alralio.platform.bukkit.adapter

private class DetailTileOrder : Comparator<Pair<LocationMapTileCache.ChunkKey, *>> {
    override fun compare(a: Pair<LocationMapTileCache.ChunkKey, *>, b: Pair<LocationMapTileCache.ChunkKey, *>): Int {
        return a.first.tileIndex.compareTo(b.first.tileIndex)
    }
}
