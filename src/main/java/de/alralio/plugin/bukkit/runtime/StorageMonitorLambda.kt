/*
 * Maps every loaded plugin's name to its data folder path, read on the server thread.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import java.nio.file.Path

internal suspend fun storageMonitorPaths(
    bridge: BukkitGamePlatformBridge,
    factory: AlraLioRuntimeFactory,
): Map<String, Path> =
    bridge.onServerThread {
        // If two plugins share a name, associate keeps the last one's path; every path is made
        // absolute and normalized.
        factory.plugin.server.pluginManager.plugins.associate { plugin ->
            plugin.name to plugin.dataFolder.toPath().toAbsolutePath().normalize()
        }
    }
