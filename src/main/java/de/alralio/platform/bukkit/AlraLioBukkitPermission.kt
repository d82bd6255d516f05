/*
 * Maps each plugin permission to its Bukkit node. A check passes for operators regardless of the
 * node, otherwise it requires that exact node.
 */
package de.alralio.platform.bukkit

import org.bukkit.permissions.Permissible

/**
 * Katalog der nativen Bukkit-Berechtigungen.
 */
enum class AlraLioBukkitPermission(val node: String) {
    PAIR("alralio.pair"),
    NOTIFY("alralio.notify"),
    MODERATOR("alralio.moderator"),
    ADMIN_READ_ONLY("alralio.admin.readonly"),
    ;

    fun isGrantedTo(permissible: Permissible): Boolean =
        permissible.isOp || permissible.hasPermission(node)
}
