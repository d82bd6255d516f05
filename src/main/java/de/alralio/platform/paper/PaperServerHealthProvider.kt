/*
 * Builds a server health snapshot on request. It combines JVM resource figures with live server
 * state. Resource usage is measured on the calling coroutine. Only the block that reads Bukkit
 * server state goes through onServerThread, which the caller supplies to run it on the server
 * thread.
 */
package de.alralio.platform.paper

import de.alralio.application.server.ServerHealthInterface
import de.alralio.domain.health.JvmResourceUsage
import de.alralio.domain.health.ServerHealthSnapshot
import de.alralio.domain.health.ServerPerformanceSnapshot
import org.bukkit.plugin.java.JavaPlugin

class PaperServerHealthProvider(
    private val plugin: JavaPlugin,
    private val onServerThread: suspend (() -> ServerHealthSnapshot) -> ServerHealthSnapshot,
    private val measureResources: () -> JvmResourceUsage,
) : ServerHealthInterface {
    override suspend fun health(): ServerHealthSnapshot {
        // This runs before the hop, so resource measurement does not occupy the server thread.
        val resources = measureResources()
        return onServerThread {
            val server = plugin.server
            ServerHealthSnapshot(
                server.name,
                server.minecraftVersion,
                server.onlinePlayers.size,
                server.maxPlayers,
                System.currentTimeMillis(),
                resources,
                ServerPerformanceSnapshot(
                    server.tps.toList(),
                    server.averageTickTime,
                ),
            )
        }
    }
}
