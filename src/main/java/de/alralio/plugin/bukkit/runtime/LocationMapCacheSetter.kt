/*
 * Persists a map cache size limit to the plugin configuration, setting and saving it on the server
 * thread.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge

internal class LocationMapCacheSetter(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory,
) {
    suspend operator fun invoke(maxBytes: Long) {
        bridge.onServerThread {
            // The byte count is stored as whole MiB, rounded down: 5242881 bytes stores 5, and
            // anything under 1048576 stores 0.
            factory.plugin.config.set("world-map.cache-max-mib", (maxBytes / (1024L * 1024L)).toInt())
            factory.plugin.saveConfig()
        }
    }
}
