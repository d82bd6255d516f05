/*
 * Supplies the starting server profile: the configured name, the server MOTD and an optional icon
 * file. The MOTD is read through the bridge on the server thread, stripped of color codes and
 * normalised, and becomes null when empty. The icon is read on the IO dispatcher and accepted only
 * as a 64×64 PNG within the size limit. It is cached by modification time and size so unchanged
 * files are not reread, and callers always receive a copy of the bytes.
 */
package de.alralio.platform.bukkit

import de.alralio.application.server.profile.ServerProfileContent
import de.alralio.application.server.profile.ServerProfileDefaultsProviderInterface
import de.alralio.platform.bukkit.adapter.BukkitBridgeInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bukkit.ChatColor
import org.bukkit.plugin.java.JavaPlugin
import java.nio.file.Files
import java.nio.file.Path

/**
 * Liefert Name, MOTD und ein optionales 64×64-Server-Icon aus Paper als Startwert.
 */
class BukkitServerProfileDefaultsProvider(
    private val plugin: JavaPlugin,
    private val bridge: BukkitBridgeInterface,
    private val configuredName: String,
    private val iconPath: Path = Path.of("server-icon.png"),
) : ServerProfileDefaultsProviderInterface {
    /**
     * Volatile because concurrent calls to loadIcon may read and replace the cache from different
     * threads.
     */
    @Volatile
    private var cachedIcon: CachedIcon? = null

    override suspend fun name(): String = configuredName

    override suspend fun defaults(): ServerProfileContent = ServerProfileContent(
        name = configuredName,
        description = bridge.onServerThread {
            plainTextMotd(plugin.server.motd)
        }.ifEmpty { null },
        iconPng = loadIcon(),
    )

    private suspend fun loadIcon(): ByteArray? = withContext(Dispatchers.IO) {
        // A missing or unreadable file clears the cache so stale bytes are never served.
        if (!Files.isRegularFile(iconPath) || !Files.isReadable(iconPath)) {
            cachedIcon = null
            return@withContext null
        }
        val modifiedAt = Files.getLastModifiedTime(iconPath).toMillis()
        val size = Files.size(iconPath)
        // Oversized files are rejected from their metadata before any bytes are read.
        if (size > MAX_ICON_BYTES) {
            cachedIcon = null
            return@withContext null
        }
        // A cache hit needs both the timestamp and the size to match. The copy keeps callers from
        // mutating the cached array.
        cachedIcon
            ?.takeIf { it.modifiedAt == modifiedAt && it.size == size }
            ?.let { icon -> return@withContext icon.bytes.copyOf() }
        // Read errors are swallowed and end in a null icon.
        val bytes = runCatching { Files.readAllBytes(iconPath) }.getOrNull()
        val validIcon = bytes != null && isMinecraftServerIcon(bytes)
        if (!validIcon) {
            return@withContext null
        }
        cachedIcon = CachedIcon(modifiedAt, size, bytes)
        bytes.copyOf()
    }

    private data class CachedIcon(
        val modifiedAt: Long,
        val size: Long,
        val bytes: ByteArray,
    )

    /**
     * Prüft PNG-Signatur, den IHDR-Chunk und eine Größe von 64×64 Pixeln.
     */
    private fun isMinecraftServerIcon(bytes: ByteArray): Boolean {
        /**
         * 24 bytes is the minimum to reach the height: 8 bytes of signature, 4 of chunk length, 4
         * of chunk type, then 4 each for width and height.
         */
        if (bytes.size !in 24..MAX_ICON_BYTES) {
            return false
        }
        if (!PNG_SIGNATURE.indices.all { index -> bytes[index] == PNG_SIGNATURE[index] }) {
            return false
        }
        /**
         * Bytes 12 to 15 hold the type of the first chunk, which must be IHDR.
         */
        if (String(bytes, 12, 4, Charsets.US_ASCII) != "IHDR") {
            return false
        }
        /**
         * Width is stored at offset 16 and height at 20.
         */
        return readDimension(bytes, 16) == 64 && readDimension(bytes, 20) == 64
    }

    /**
     * Reads a big-endian unsigned 32-bit value. For example, the bytes 00 00 00 40 give 64.
     */
    private fun readDimension(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 24) or
            ((bytes[offset + 1].toInt() and 0xff) shl 16) or
            ((bytes[offset + 2].toInt() and 0xff) shl 8) or
            (bytes[offset + 3].toInt() and 0xff)

    /**
     * A null from stripColor becomes an empty string. CRLF and lone CR are both turned into LF
     * before trimming.
     */
    private fun plainTextMotd(motd: String): String =
        (ChatColor.stripColor(motd) ?: "")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()

    private companion object {
        // 256 × 1024 = 262144 bytes.
        const val MAX_ICON_BYTES = 256 * 1024

        val PNG_SIGNATURE = byteArrayOf(
            0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            '\r'.code.toByte(), '\n'.code.toByte(), 0x1a, '\n'.code.toByte(),
        )
    }
}
