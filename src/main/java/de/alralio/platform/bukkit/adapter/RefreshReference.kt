/*
 * Wraps refresh as a callable object that forwards a world, its keys and the liveSaved keys,
 * returning the result.
 */
package de.alralio.platform.bukkit.adapter

import org.bukkit.World

private class RefreshReference(private val receiver: BukkitPlayerLocationMap) {
    suspend operator fun invoke(world: World, keys: List<LocationMapTileCache.ChunkKey>, liveSaved: List<LocationMapTileCache.ChunkKey>): Boolean = receiver.refresh(world, keys, liveSaved)
}
