package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge

import java.util.UUID

internal class MapPermissionsLoader(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory,
) {
    suspend operator fun invoke(viewers: Set<UserId>): Map<UserId, Boolean> = bridge.onServerThread {
        viewers.associateWith { viewer ->
            val uuid = UUID.fromString(viewer.value)
            val player = factory.plugin.server.getPlayer(uuid)
            // Players that are not online are allowed to view the map.
            player == null || player.hasPermission(PlayerCommandPermission.MAP.node)
        }
    }
}
