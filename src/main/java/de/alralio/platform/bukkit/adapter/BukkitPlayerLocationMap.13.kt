/*
 * Holds the data types used by a Bukkit player location map and turns chunk snapshots into map
 * pixels. Snapshot.colors visits each of a chunk's 256 block columns and finds the visible block.
 * It then packs that block's color, shade, biome tint, light and glow through
 * MapMaterialRaster.pixel.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.PlayerLocationMapInterface
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import org.bukkit.ChunkSnapshot
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.World

class BukkitPlayerLocationMap : PlayerLocationMapInterface {

    private class RecentWorlds(val worlds: List<World>, val lookedUpAt: Long)

    private class EncodedTile(
        val samples: List<Pair<LocationMapTileCache.ChunkKey, IntArray>>,
        val area: PlayerLocationMapArea,
    ) {
        /**
         * The revision is computed when the tile is built. The raster is only built on its first
         * access and is then reused.
         */
        val revision: String = area.revision()
        val raster: ByteArray by lazy { area.raster() }
    }

    private class MapLoad(val key: LocationMapTileCache.ChunkKey, val loaded: CompletableFuture<Boolean>, val own: Boolean)

    private data class Position(
        val world: World, val worldId: UUID, val worldName: String, val x: Int, val z: Int, val sliceY: Int?,
    )

    private data class Target(val online: Boolean, val position: Position?, val hasWorldMap: Boolean)

    internal class Terrain(
        val pixels: Map<LocationMapTileCache.ChunkKey, IntArray>,
        val pending: Boolean,
        val timedOut: Boolean = false,
    )

    /**
     * A chunk snapshot limited to a vertical range, optionally cut at a fixed slice height,
     * rendered into one map pixel per block column.
     */
    data class Snapshot(val chunk: ChunkSnapshot, val minY: Int, val maxY: Int, val sliceY: Int? = null) {
        /**
         * Callers may pass their own biome lookup. By default it reads the biome from the
         * snapshot.
         */
        fun colors(biomeKeyAt: (Int, Int, Int) -> NamespacedKey = { x, y, z -> chunk.getBiome(x, y, z).key }): IntArray {
            val pixels = IntArray(256)
            repeat(256) { index ->
                val x = index % 16
                // Index 17 maps to x 1, z 1, so the result is stored row by row along z.
                val z = index / 16
                val sliceY = sliceY
                var y = (sliceY ?: chunk.getHighestBlockYAt(x, z)).coerceIn(minY, maxY)
                // A snow layer above the highest block is drawn instead of the block beneath it.
                if (sliceY == null && y < maxY && chunk.getBlockType(x, y + 1, z) == Material.SNOW) y++
                var block = chunk.getBlockData(x, y, z)
                // Air is searched downward for only 1 block when there is no slice and for 8
                // blocks below a slice, never going under minY.
                val lowerBound = max(minY, y - if (sliceY == null) 1 else 8)
                while (isAir(block.material) && y > lowerBound) {
                    y--
                    block = chunk.getBlockData(x, y, z)
                }
                // A column that is still air after the search gets a fixed pixel.
                pixels[index] = if (isAir(block.material)) MapMaterialRaster.pixel(1, 8) else {
                    val color = MapMaterialRaster.material(block.material, block.mapColor.asRGB())
                    // Without a slice, shade is 8 plus the mean height rise over the west and
                    // north neighbours. At y 70 with west 68 and north 69 this gives 8 + 3/2 = 9.
                    // Under a slice, it drops by depth, so slice 64 and y 60 give 4.
                    val shade = if (sliceY == null) {
                        val west = if (x > 0) chunk.getHighestBlockYAt(x - 1, z) else y
                        val north = if (z > 0) chunk.getHighestBlockYAt(x, z - 1) else y
                        (8 + (y - west + y - north) / 2).coerceIn(0, 15)
                    } else (8 - (sliceY - y)).coerceIn(0, 15)
                    MapMaterialRaster.pixel(
                        color, shade,
                        when (color) {
                            // Only colors 2, 8 and 9 carry a biome tint. All other colors pass 0.
                            2 -> MapBiomeTint.water(biomeKeyAt(x, y, z))
                            8 -> MapBiomeTint.vegetation(biomeKeyAt(x, y, z), false)
                            9 -> MapBiomeTint.fixedFoliage(block.material) ?: MapBiomeTint.vegetation(biomeKeyAt(x, y, z), true)
                            else -> 0
                        },
                        if (y < maxY) chunk.getBlockEmittedLight(x, y + 1, z) else block.lightEmission,
                        glow(x, y, z),
                    )
                }
            }
            return pixels
        }

        /**
         * Looks from three blocks below y to one above it. It returns the glow of the strongest
         * emitter, with the lowest one winning ties, or 0 when nothing emits.
         */
        private fun glow(x: Int, y: Int, z: Int): Int {
            var glow = 0
            var strongest = 0
            for (sampleY in max(minY, y - 3)..min(maxY, y + 1)) {
                val data = chunk.getBlockData(x, sampleY, z)
                val emission = data.lightEmission
                if (emission > strongest) {
                    strongest = emission
                    glow = MapGlow.of(data.material, emission)
                }
            }
            return glow
        }
        private fun isAir(material: Material): Boolean =
            material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR
    }
}
