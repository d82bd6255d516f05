/*
 * Writes the background-render flag into the plugin configuration and saves the file, with both
 * steps run together in one block on the server thread.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge

internal class LocationMapBackgroundSetter(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory,
) {
    suspend operator fun invoke(enabled: Boolean) {
        bridge.onServerThread {
            factory.plugin.config.set("world-map.background-render", enabled)
            factory.plugin.saveConfig()
        }
    }
}
