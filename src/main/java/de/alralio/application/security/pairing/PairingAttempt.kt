/*
 * Holds one pending pairing attempt: the device's name, keys and challenge, tied to a pairing
 * request and a connection, and valid until expiresAt.
 */
package de.alralio.application.security.pairing

import de.alralio.application.security.devices.DeviceEncryptionKey
import java.time.Instant

data class PairingAttempt(
    val id: String,
    val pairingRequestId: String,
    val connectionId: String,
    val deviceName: String,
    val devicePublicKey: String,
    val encryptionKey: DeviceEncryptionKey,
    val challenge: String,
    val expiresAt: Instant,
)
