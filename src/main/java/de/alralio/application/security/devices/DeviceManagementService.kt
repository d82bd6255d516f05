/*
 * Applies owner-initiated changes to paired devices: revoking another device of the same user,
 * unpairing the calling device, and renaming it. A failed check throws IllegalArgumentException
 * and ends the method.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.authentication.AuthenticatedDevice

class DeviceManagementService(
    private val devices: DeviceRepositoryInterface,
    private val enrollment: DeviceEnrollmentRepositoryInterface,
    private val revocation: DeviceRevocationService
) {
    suspend fun revoke(actor: AuthenticatedDevice, targetId: String, removeFromHistory: Boolean) {
        // The calling device is refused here, because unpairCurrent handles it.
        require(targetId != actor.deviceId) { "The current device cannot be disconnected" }
        val target = requireNotNull(devices.findById(targetId))
        // Devices that belong to other users are rejected before anything is revoked.
        require(target.userId == actor.userId)
        revocation.revoke(targetId, "Revoked by owner")
        if (removeFromHistory) enrollment.hideRevokedDevice(actor.userId, targetId)
    }

    suspend fun unpairCurrent(actor: AuthenticatedDevice) {
        val revoked = revocation.revoke(actor.deviceId, "Unpaired by owner")
        // A device that was already revoked fails here, so hiding it is skipped.
        require(revoked) { "The current device is already revoked" }
        enrollment.hideRevokedDevice(actor.userId, actor.deviceId)
    }

    suspend fun renameCurrent(actor: AuthenticatedDevice, proposedName: String) {
        val name = proposedName.trim()
        // The name is trimmed first, so "  ab  " is stored as "ab" and counts as 2 characters.
        require(name.isNotEmpty() && name.length <= MAX_DISPLAY_NAME_LENGTH)
        require(name.none(Char::isISOControl))
        val renamed = devices.rename(actor.deviceId, actor.userId, name)
        require(renamed)
    }

    private companion object {
        private const val MAX_DISPLAY_NAME_LENGTH = 100
    }
}
