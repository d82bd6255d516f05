/*
 * Builds a server health snapshot on servers without the Paper API, the fallback of
 * PaperServerHealthProvider. It combines JVM resource figures with live server state; plain Bukkit
 * exposes no tick figures, so the snapshot has no performance part. Resource usage is measured on
 * the calling coroutine, and only the server state is read on the server thread.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.ServerHealthInterface
import de.alralio.domain.health.JvmResourceUsage
import de.alralio.domain.health.ServerHealthSnapshot
import org.bukkit.plugin.java.JavaPlugin

class BukkitServerHealthProvider(
    private val plugin: JavaPlugin,
    private val bridge: BukkitGamePlatformBridge,
    private val reader: () -> JvmResourceUsage,
) : ServerHealthInterface {
    override suspend fun health(): ServerHealthSnapshot {
        // This runs before the hop, so resource measurement does not occupy the server thread.
        val resources = reader()
        return bridge.onServerThread {
            val server = plugin.server
            ServerHealthSnapshot(
                server.name,
                // bukkitVersion reads like "1.20.4-R0.1-SNAPSHOT"; the game version is the part
                // before the first dash.
                server.bukkitVersion.substringBefore('-'),
                server.onlinePlayers.size,
                server.maxPlayers,
                System.currentTimeMillis(),
                resources,
            )
        }
    }
}
