/*
 * Builds a map of the area around one player. It finds the player's position on the server thread
 * and picks the chunk keys that cover a square around it, nearest first. It then loads terrain for
 * those chunks and groups the loaded chunks into tiles. The tiles are packed into a
 * PlayerLocationMap under a fixed image byte budget. Status codes report the failure cases: no
 * location, busy or no terrain.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.PlayerLocationMap
import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.ProfileMapKnownTiles
import de.alralio.application.server.WorldMapTileQuery
import org.bukkit.Bukkit
import org.bukkit.World
import java.util.UUID

class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    private val backgroundRenderer: MapBackgroundRenderer<World>,
) : PlayerLocationMapInterface {

    // Finds the player's position on the server thread, collects the chunk keys around it,
    // loads terrain and assembles the tiles into the result.
    private suspend fun render(playerId: UUID, known: ProfileMapKnownTiles?): PlayerLocationMap {
        // The Bukkit lookups run inside onServerThread. An offline player falls back to their
        // stored offline location.
        val target = bridge.onServerThread {
            val player = Bukkit.getPlayer(playerId)
            val location = player?.location ?: Bukkit.getOfflinePlayer(playerId).location

            Target(
                online = player != null,
                position = location?.takeIf { it.isWorldLoaded }?.let { current ->
                    val world = checkNotNull(current.world)
                    // sliceY is set only in the Nether, where the block Y is kept. In every other
                    // environment it stays null.
                    Position(
                        world = world,
                        worldId = world.uid,
                        worldName = world.name,
                        x = current.blockX,
                        z = current.blockZ,
                        sliceY = world.environment.takeIf { it == World.Environment.NETHER }
                            ?.let { current.blockY },
                    )
                },
                hasWorldMap = location?.takeIf { it.isWorldLoaded }
                    ?.let { it.world?.uid }
                    ?.let { worldId -> worldMapWorlds().any { it.uid == worldId } } == true,
            )
        }

        // A missing or unloaded location ends the call here, before any terrain is requested.
        val position = target.position ?: return PlayerLocationMap(
            status = PlayerLocationMap.Status.NO_LOCATION,
            online = target.online,
        )

        // Nether slice maps cover 64 blocks across. All other maps cover 640.
        val blocksAcross = if (position.sliceY == null) 640 else 64
        val area = PlayerLocationMapArea(
            x = position.x,
            z = position.z,
            blocksAcross = blocksAcross,
        )
        // Shifting right by 4 floors a block coordinate to its chunk coordinate. For example,
        // x=100 gives chunk 6 and x=-1 gives chunk -1.
        val centerChunkX = position.x shr 4
        val centerChunkZ = position.z shr 4
        // Shifting a chunk right by 2 gives its tile, 4 chunks per side, so chunk 6 falls in tile
        // 1. Each tile in range expands to its chunk keys. These are ordered by squared distance
        // to the center chunk.
        val keys = ((area.chunkZs.first shr 2)..(area.chunkZs.last shr 2)).flatMap { tileZ ->
            ((area.chunkXs.first shr 2)..(area.chunkXs.last shr 2)).flatMap { tileX ->
                tileChunks(position.worldId, tileX, tileZ, position.sliceY)
            }
        }.sortedBy { (it.x - centerChunkX) * (it.x - centerChunkX) + (it.z - centerChunkZ) * (it.z - centerChunkZ) }
        val viewportKeys = keys.filter {
            it.x in area.viewportChunkXs && it.z in area.viewportChunkZs
        }.sortedBy { (it.x - centerChunkX) * (it.x - centerChunkX) + (it.z - centerChunkZ) * (it.z - centerChunkZ) }

        val terrain = terrain(position.world, keys, viewportKeys, coldWaitMillis = 1_000)
        val hasMissingTerrain = terrain.pending
        val loadedSamples = keys.mapNotNull { key -> terrain.pixels[key]?.let { key to it } }
        // With no chunk loaded, a timeout reports BUSY with no other fields. Otherwise NO_TERRAIN
        // reports whether chunks are still pending.
        if (loadedSamples.isEmpty()) {
            return if (terrain.timedOut) PlayerLocationMap(
                status = PlayerLocationMap.Status.BUSY,
            ) else PlayerLocationMap(
                status = PlayerLocationMap.Status.NO_TERRAIN,
                online = target.online,
                worldName = position.worldName,
                hasMore = hasMissingTerrain,
                sliceY = position.sliceY,
            )
        }
        // The caller's known tile revisions are reused only for the same world and slice.
        // Otherwise every tile is queried with a null revision.
        val trustedRevisions = known
            ?.takeIf { it.worldId == position.worldId && it.sliceY == position.sliceY }
            ?.tiles
            ?.associateBy { it.x to it.z }
            .orEmpty()
        // groupBy keeps first-seen order, so tiles near the player claim the budget first. A
        // raster larger than the remaining bytes is dropped and marks hasMore. For example, with
        // 10,000 bytes left, a 12,000-byte raster is dropped. A later, smaller raster can still
        // fit.
        val maxImageBytes = 480_000
        var remainingImageBytes = maxImageBytes
        var hasMoreCoverage = false
        val tiles = loadedSamples.groupBy { (key, _) -> key.tile }
            .map { (tileKey, tileSamples) ->
                val query = trustedRevisions[tileKey.x to tileKey.z]
                    ?: WorldMapTileQuery(tileKey.x, tileKey.z, null)
                val tile = detailTile(query, tileSamples)
                val imageSize = tile.raster?.size ?: 0
                if (imageSize > remainingImageBytes) {
                    hasMoreCoverage = true
                    tile.copy(raster = null)
                } else {
                    remainingImageBytes -= imageSize
                    tile
                }
            }
        // The radius is reported only if the world has a world map and both x and z lie in
        // [-radius, radius).
        val radius = backgroundRenderer.radius(position.worldId)
        return PlayerLocationMap(
            status = PlayerLocationMap.Status.READY,
            online = target.online,
            worldName = position.worldName,
            worldId = position.worldId,
            tiles = tiles,
            hasMore = hasMissingTerrain || hasMoreCoverage,
            x = position.x,
            z = position.z,
            sliceY = position.sliceY,
            blocksAcross = blocksAcross,
            worldMapRadius = radius.takeIf { target.hasWorldMap && position.x in -it until it && position.z in -it until it },
        )
    }

    /**
     * Holds the pixels per chunk key, whether any chunks are still pending, and whether the wait
     * timed out.
     */
    private class Terrain(
        val pixels: Map<LocationMapTileCache.ChunkKey, IntArray>,
        val pending: Boolean,
        val timedOut: Boolean = false,
    )
}
