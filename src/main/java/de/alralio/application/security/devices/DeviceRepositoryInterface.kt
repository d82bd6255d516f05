/*
 * Declares the storage operations for paired devices: lookup, approval and revocation, roles, push
 * targets and names. Several methods have default bodies, so an implementation can leave them out.
 * The user filter runs over activeDevices, clearPushTarget and rename return false, and
 * markConnected does nothing.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId
import java.time.Instant

interface DeviceRepositoryInterface {
    suspend fun save(device: PairedDevice)
    suspend fun findById(deviceId: String): PairedDevice?
    suspend fun activeDevices(): List<PairedDevice>

    /**
     * Returns the active devices that belong to one of [userIds].
     */
    suspend fun activeMessageDevicesByUserIds(userIds: Set<UserId>): List<PairedDevice> =
        activeDevices().filter { device -> device.userId in userIds }

    suspend fun revoke(deviceId: String, revokedAt: Instant, reason: String): Boolean
    suspend fun approve(deviceId: String, approvedAt: Instant): Boolean
    suspend fun updateRolesForUser(userId: UserId, role: AlraLioRole)
    suspend fun updatePushTarget(deviceId: String, pushTarget: PushTargetRegistration?): Boolean

    /**
     * Removes [expectedToken] only while it is still the device's current push target.
     */
    suspend fun clearPushTarget(deviceId: String, expectedToken: String): Boolean = false

    /**
     * DeviceManagementService.renameCurrent treats a false result as an invalid argument, and that
     * includes this default.
     */
    suspend fun rename(deviceId: String, userId: UserId, name: String): Boolean = false
    suspend fun markConnected(deviceId: String, at: Instant): Unit = Unit
}
