/*
 * Turns blocks into one-byte map material codes, packs each pixel into one int and serializes
 * pixel arrays. Listed blocks get fixed codes below TINT_COUNT; other blocks are quantized from
 * RGB into a 6×6×6 color cube above it. The little-endian pixel bytes feed both the SHA-256
 * revision and the deflated encoding that decode reverses.
 */
package de.alralio.platform.bukkit.adapter

import org.bukkit.Material
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.DataFormatException
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater

object MapMaterialRaster {
    const val VERSION = 1
    const val RENDERER = 3

    const val EMPTY = 1
    const val WATER = 2
    const val GRASS = 8
    const val FOLIAGE = 9

    const val TINT_COUNT = 16
    const val NEUTRAL_SHADE = 8

    /**
     * Listed blocks ignore rgb. Any other block takes its code from the color cube, so rgb
     * 0xFF8000 gives 16 + 5*36 + 3*6 + 0 = 214, and the highest code, 231, still fits the material
     * byte.
     */
    fun material(block: Material, rgb: Int): Int {
        return when {
            block == Material.WATER -> WATER
            block == Material.LAVA -> 3
            block == Material.SNOW ||
                block == Material.SNOW_BLOCK ||
                block == Material.POWDER_SNOW -> 4
            block == Material.ICE || block == Material.FROSTED_ICE -> 5
            block == Material.PACKED_ICE -> 6
            block == Material.BLUE_ICE -> 7
            block == Material.GRASS_BLOCK ||
                block == Material.SHORT_GRASS ||
                block == Material.TALL_GRASS -> GRASS
            block.name.endsWith("_LEAVES") -> FOLIAGE
            else -> TINT_COUNT + level(rgb, 16) * 36 + level(rgb, 8) * 6 + level(rgb, 0)
        }
    }

    /**
     * Color-cube codes and the untinted fixed codes all return -1.
     */
    fun tintGroup(material: Int): Int {
        return when (material) {
            WATER -> 0
            GRASS -> 1
            FOLIAGE -> 2
            else -> -1
        }
    }

    /**
     * Bits 0-7 hold the material, 8-11 the shade, 12-15 the tint, 16-19 the light and 20-23 the
     * glow.
     */
    fun material(pixel: Int): Int = pixel and 0xff

    fun shade(pixel: Int): Int = (pixel shr 8) and 0xf

    fun tint(pixel: Int): Int = (pixel shr 12) and 0xf

    fun light(pixel: Int): Int = (pixel shr 16) and 0xf

    fun glow(pixel: Int): Int = (pixel shr 20) and 0xf

    /**
     * Fields are ORed without masking, so each must already fit its width or it spills into the
     * next field.
     */
    fun pixel(material: Int, shade: Int, tint: Int = 0, light: Int = 0, glow: Int = 0): Int {
        return material or (shade shl 8) or (tint shl 12) or (light shl 16) or (glow shl 20)
    }

    fun bytes(pixels: IntArray): ByteArray {
        val buffer = ByteBuffer.allocate(pixels.size * Int.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        pixels.forEach(buffer::putInt)
        return buffer.array()
    }

    /**
     * Because the VERSION byte is hashed ahead of the pixels, changing VERSION changes every
     * revision even for identical pixels.
     */
    fun revision(pixels: IntArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(VERSION.toByte())
        return HexFormat.of().formatHex(digest.digest(bytes(pixels)))
    }

    fun encode(pixels: IntArray): ByteArray {
        val output = ByteArrayOutputStream()
        DeflaterOutputStream(output).use { it.write(bytes(pixels)) }
        return output.toByteArray()
    }

    /**
     * Returns null unless the data inflates to exactly pixelCount*4 bytes, ends the deflate stream
     * and leaves no trailing input. For pixelCount 2, exactly 8 of the 9 buffer bytes must be
     * filled.
     */
    fun decode(encoded: ByteArray, pixelCount: Int): IntArray? {
        // One spare byte reveals payloads that inflate to more than expected.
        val bytes = ByteArray(pixelCount * 4 + 1)
        val inflater = Inflater()
        try {
            inflater.setInput(encoded)
            val inflated = inflater.inflate(bytes)
            if (
                inflated != bytes.size - 1 ||
                !inflater.finished() ||
                inflater.remaining != 0
            ) return null
        } catch (_: DataFormatException) {
            return null
        } finally {
            inflater.end()
        }
        val words = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(pixelCount) { words.int }
    }

    /**
     * Rounds a channel to the nearest of six levels: 128 gives 153/51 = 3, and 255 gives 280/51 =
     * 5.
     */
    private fun level(rgb: Int, shift: Int): Int =
        (((rgb shr shift) and 0xff) + 25) / 51
}
