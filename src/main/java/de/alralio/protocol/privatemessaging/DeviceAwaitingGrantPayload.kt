/*
 * Kotlinx-serializable payload pairing a device ID and public key string with missing versions.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAwaitingGrantPayload(
    val deviceId: String,
    val deviceEncryptionPublicKey: String,
    val missingVersions: List<Int>
)
