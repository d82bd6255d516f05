/*
 * Lets coroutine callers restart the server: the bridge runs Spigot's restart call on the server
 * thread, where Bukkit expects server calls to run.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge

/**
 * Requests a Bukkit server restart from the server thread.
 */
internal class ServerRestartAction(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory
) {
    suspend operator fun invoke() {
        bridge.onServerThread {
            factory.plugin.server.spigot().restart()
        }
    }
}
