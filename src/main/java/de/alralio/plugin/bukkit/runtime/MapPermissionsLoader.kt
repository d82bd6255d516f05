package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import org.bukkit.permissions.PermissionDefault

import java.util.UUID

internal class MapPermissionsLoader(
    private val bridge: BukkitGamePlatformBridge,
    private val factory: AlraLioRuntimeFactory,
) {
    suspend operator fun invoke(viewers: Set<UserId>): Map<UserId, Boolean> = bridge.onServerThread {
        viewers.associateWith { viewer ->
            val uuid = UUID.fromString(viewer.value)
            val server = factory.plugin.server
            val player = server.getPlayer(uuid)
            // Players that are not online get the permission's default for their operator status,
            // which is what an online player passes when nothing else grants or denies it.
            player?.hasPermission(PlayerCommandPermission.MAP.node)
                ?: (server.pluginManager.getPermission(PlayerCommandPermission.MAP.node)?.default ?: PermissionDefault.OP)
                    .getValue(server.getOfflinePlayer(uuid).isOp)
        }
    }
}
