/*
 * Gives each player at most one permission attachment owned by this plugin. The attachment is
 * rebuilt from scratch on every grant change. `apply` and `clear` first turn the id into a UUID,
 * then do all attachment work inside the bridge's `onServerThread` block. `active` remembers each
 * attachment this class added, so a later call can remove it. `clearAll` removes every tracked
 * attachment whose player is online.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.security.permissions.PlayerPermissionAttachmentInterface
import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionAttachment
import org.bukkit.plugin.java.JavaPlugin

/** Applies AlraLio command grants through Bukkit permission attachments, one per player. */
class BukkitPlayerPermissionAttachments(
    private val plugin: JavaPlugin,
    private val bridge: BukkitBridgeInterface,
) : PlayerPermissionAttachmentInterface {
    /**
     * Keys are player UUIDs; values are the attachment this class last added for that player.
     * Entries are removed only while that player is online.
     */
    private val active = ConcurrentHashMap<UUID, PermissionAttachment>()

    /**
     * Replaces the online player's attachment with one holding every non-inherited assignment.
     * Does nothing when the id is no UUID or the player is offline.
     */
    override suspend fun apply(
        playerId: UserId,
        assignments: Map<PlayerCommandPermission, PermissionValue>,
    ) {
        val uuid = playerId.value.uuidOrNull() ?: return
        bridge.onServerThread {
            val player = Bukkit.getPlayer(uuid) ?: return@onServerThread
            // The old attachment is removed before the new one is built. Otherwise grants from an
            // earlier `apply` would stay active next to the new ones.
            active.remove(uuid)?.let(player::removeAttachment)
            // INHERIT entries are dropped, so those nodes fall back to whatever the player's other
            // permissions decide.
            val overrides = assignments.filterValues { it != PermissionValue.INHERIT }
            // If every assignment is INHERIT, the player ends up with no attachment and no
            // `active` entry, the same state that `clear` leaves.
            if (overrides.isEmpty()) return@onServerThread
            val attachment = player.addAttachment(plugin)
            for ((permission, value) in overrides) {
                // ALLOW sets the node to true. Any other non-INHERIT value sets it to false, which
                // explicitly denies the node.
                attachment.setPermission(permission.node, value == PermissionValue.ALLOW)
            }
            // The attachment is recorded only after all its nodes are set.
            active[uuid] = attachment
        }
    }

    /** Removes the active attachment of the player if the player is online. */
    override suspend fun clear(playerId: UserId) {
        val uuid = playerId.value.uuidOrNull() ?: return
        bridge.onServerThread {
            val player = Bukkit.getPlayer(uuid) ?: return@onServerThread
            active.remove(uuid)?.let(player::removeAttachment)
        }
    }

    /** Removes the active attachments of all online players on the server thread. */
    suspend fun clearAll() {
        bridge.onServerThread {
            // The keys are copied first, so the loop runs over a fixed set while entries are
            // removed.
            for (uuid in active.keys.toList()) {
                // Entries for offline players are skipped and stay in `active`.
                val player = Bukkit.getPlayer(uuid) ?: continue
                active.remove(uuid)?.let(player::removeAttachment)
            }
        }
    }

    /// Parses the id as a UUID, or returns null when it is not one.
    private fun String.uuidOrNull(): UUID? =
        try {
            // A malformed id, such as a plain player name, throws here and becomes null, so
            // callers quietly do nothing.
            UUID.fromString(this)
        } catch (
            e: Throwable,
        ) {
            null
        }
}
