/*
 * Finds region files in a directory and reads per-chunk save times from their headers. list parses
 * the two region coordinates out of each r.X.Z.mca name and orders the regions outward from the
 * origin by ring distance. savedAt reads the 8192-byte header of one file and turns it into 1024
 * millisecond save times, indexed like the header's own tables.
 */
package de.alralio.platform.bukkit.adapter

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.math.max
import kotlin.text.Regex

internal object MapRegionFiles {
    const val UNKNOWN_SAVE_TIME: Long = 1L

    data class Region(val x: Int, val z: Int, val path: Path)

    private const val REGION_CHUNKS = 32
    private const val TABLE_BYTES = 4 * REGION_CHUNKS * REGION_CHUNKS
    private val fileName = Regex("""r\.(-?\d+)\.(-?\d+)\.mca""")

    fun list(directory: Path): List<Region> {
        if (!Files.isDirectory(directory)) return emptyList()
        // The glob only narrows the listing; the stricter regex below still rejects names such as
        // r.a.b.mca.
        return Files.newDirectoryStream(directory, "r.*.mca").use { files ->
            files.mapNotNull { path ->
                val matched = fileName.matchEntire(path.fileName.toString()) ?: return@mapNotNull null
                // Digits the regex accepts but that overflow Int make toIntOrNull return null, so
                // that file is skipped.
                val x = matched.groupValues[1].toIntOrNull() ?: return@mapNotNull null
                val z = matched.groupValues[2].toIntOrNull() ?: return@mapNotNull null
                Region(x, z, path)
            }
        }.sortedBy { region -> max(distance(region.x), distance(region.z)) }
    }

    // Ring distance from the origin, treating region -1 like region 0.
    fun distance(region: Int): Int = if (region < 0) -region - 1 else region

    fun savedAt(path: Path): LongArray? {
        // Location table followed by the timestamp table.
        val header = ByteBuffer.allocate(TABLE_BYTES * 2)
        try {
            FileChannel.open(path, StandardOpenOption.READ).use { channel ->
                while (header.hasRemaining()) {
                    // Positional reads advance only the buffer, so the loop keeps going until 8192
                    // bytes are in; end of file first means a truncated header and gives null.
                    if (channel.read(header, header.position().toLong()) < 0) return null
                }
            }
        } catch (_: NoSuchFileException) {
            return null
        }
        header.flip()
        val times = header.asIntBuffer()
        return LongArray(REGION_CHUNKS * REGION_CHUNKS) { index ->
            if (times[index] == 0) 0L else max(1L, (times[REGION_CHUNKS * REGION_CHUNKS + index].toLong() and 0xFFFF_FFFFL) * 1000L)
        }
    }
}
