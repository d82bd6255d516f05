/*
 * Runs a console command as the server's console sender on the server thread, through the bridge,
 * and returns Bukkit's dispatch result.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge

internal class ConsoleCommandRunner(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory,
) {
    suspend operator fun invoke(command: String): Boolean = bridge.onServerThread {
        factory.plugin.server.dispatchCommand(factory.plugin.server.consoleSender, command)
    }
}
