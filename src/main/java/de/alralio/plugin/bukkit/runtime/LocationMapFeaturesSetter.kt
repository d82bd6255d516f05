/*
 * Persists map feature settings on the server thread; of the passed MapFeatures, only
 * worldMapsEnabled is written, under world-map.enabled, before the configuration is saved.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.MapFeatures
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge

internal class LocationMapFeaturesSetter(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory,
) {
    suspend operator fun invoke(features: MapFeatures) {
        bridge.onServerThread {
            factory.plugin.config.set("world-map.enabled", features.worldMapsEnabled)
            factory.plugin.saveConfig()
        }
    }
}
