/*
 * Declares suspending storage for device enrollment: a per-user enabled flag, authorized keys with
 * their owners, and paired devices.
 */
package de.alralio.application.security.devices

import de.alralio.domain.player.UserId

interface DeviceEnrollmentRepositoryInterface {
    suspend fun enabled(userId: UserId): Boolean
    suspend fun setEnabled(userId: UserId, enabled: Boolean)
    suspend fun authorizeKey(userId: UserId, publicKey: String)
    /**
     * Reverse lookup of authorizeKey, and the result is nullable.
     */
    suspend fun owner(publicKey: String): UserId?
    suspend fun register(enrollmentPublicKey: String, device: PairedDevice): PairedDevice?
    /** Hides a revoked device from the user's device list. */
    suspend fun hideRevokedDevice(userId: UserId, deviceId: String)
    suspend fun devices(userId: UserId): List<PairedDevice>
}
