/*
 * Wraps captureSaved as a callable object that forwards a world and its chunk keys and returns the
 * resulting key set.
 */
package de.alralio.platform.bukkit.adapter

import org.bukkit.World

private class CaptureSavedReference(private val receiver: BukkitPlayerLocationMap) {
    suspend operator fun invoke(world: World, keys: List<LocationMapTileCache.ChunkKey>): Set<LocationMapTileCache.ChunkKey> = receiver.captureSaved(world, keys)
}
