/*
 * Lists the folder of each currently loaded world, reading the world list on the server thread
 * through the bridge.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import java.nio.file.Path

internal class StorageWorldFolders(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory
) {
    suspend operator fun invoke(): List<Path> =
        bridge.onServerThread {
            // Paths are made absolute and then normalized, so a relative ./world under /srv
            // becomes /srv/world.
            factory.plugin.server.worlds
                .map { world -> world.worldFolder.toPath().toAbsolutePath().normalize() }
        }
}
