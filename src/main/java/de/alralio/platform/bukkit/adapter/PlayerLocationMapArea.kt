/*
 * Builds a square block-colour image, 640 blocks a side by default, centred on a position, from
 * 16x16 chunk colour arrays. The chunk ranges tell callers which chunks cover the area, and the
 * viewport ranges give a 256 by 192 block window around the centre, clipped to the area. Callers
 * pass each chunk to drawChunk, then revision or raster hand the pixel buffer to
 * MapMaterialRaster.
 */
package de.alralio.platform.bukkit.adapter

import kotlin.LazyThreadSafetyMode
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange

internal class PlayerLocationMapArea(
    centerX: Int,
    centerZ: Int,
    private val size: Int = 640,
) {
    private val left = centerX - size / 2
    private val top = centerZ - size / 2
    private val right = left + size
    private val bottom = top + size
    /**
     * Allocated on first draw or read; the NONE mode makes that unsafe to share across threads.
     */
    private val pixels by lazy(LazyThreadSafetyMode.NONE) { IntArray(size * size) }
    /**
     * floorDiv rounds negatives down: centre 8 gives left -312, so chunkXs is -20..20.
     */
    val chunkXs: IntRange = Math.floorDiv(left, 16)..Math.floorDiv(right - 1, 16)
    val chunkZs: IntRange = Math.floorDiv(top, 16)..Math.floorDiv(bottom - 1, 16)
    /**
     * With centre 0 this gives (-128 shr 4)..(127 shr 4), chunks -8..7.
     */
    val viewportChunkXs: IntRange = max(chunkXs.first, (centerX - VIEWPORT_HALF_WIDTH) shr 4)..
        min(chunkXs.last, (centerX + VIEWPORT_HALF_WIDTH - 1) shr 4)
    val viewportChunkZs: IntRange = max(chunkZs.first, (centerZ - VIEWPORT_HALF_HEIGHT) shr 4)..
        min(chunkZs.last, (centerZ + VIEWPORT_HALF_HEIGHT - 1) shr 4)

    fun drawChunk(chunkX: Int, chunkZ: Int, colors: IntArray) {
        val originX = chunkX * 16
        val originZ = chunkZ * 16
        val visibleLeft = max(left, originX)
        val visibleRight = min(right, originX + 16)
        // Each row of the chunk is clipped to the area: chunk -20 with left -312 copies source
        // columns 8 to 15 to target column 0.
        for (z in max(top, originZ) until min(bottom, originZ + 16)) {
            val source = (z - originZ) * 16 + visibleLeft - originX
            val target = (z - top) * size + visibleLeft - left
            colors.copyInto(pixels, target, source, source + visibleRight - visibleLeft)
        }
    }

    fun revision(): String = MapMaterialRaster.revision(pixels)
    fun raster(): ByteArray = MapMaterialRaster.encode(pixels)

    private companion object {
        const val PIXELS_PER_CHUNK = 16
        const val VIEWPORT_HALF_WIDTH = PIXELS_PER_CHUNK * 8
        const val VIEWPORT_HALF_HEIGHT = PIXELS_PER_CHUNK * 6
    }
}
