/*
 * Lets other components react after a paired device has been revoked.
 */
package de.alralio.application.security.devices

/**
 * Callback invoked when a device is revoked.
 */
interface DeviceRevocationListener {
    suspend fun revoked(device: PairedDevice)
}
