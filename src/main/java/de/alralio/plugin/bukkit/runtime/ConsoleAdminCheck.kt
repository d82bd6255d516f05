/*
 * Decides whether a paired device counts as an administrator.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.PairedDevice
import de.alralio.bootstrap.AlraLioStorage

/**
 * Die gespeicherte Rolle des Nutzers hat Vorrang vor der Rolle des Geräts.
 */
internal class ConsoleAdminCheck(
    private val storage: AlraLioStorage,
) {
    /**
     * Example: a stored role other than ADMIN returns false even if the device role is ADMIN.
     * Without a stored role, the device role decides.
     */
    suspend operator fun invoke(device: PairedDevice): Boolean =
        (storage.userRoles.roleFor(device.userId) ?: device.role) == AlraLioRole.ADMIN
}
