/*
 * Kotlinx-serializable message with a device name, two public key strings, and an encryption
 * public key tagged with a Long id.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class BeginDeviceEnrollmentPayload(
    val enrollmentPublicKey: String,
    val devicePublicKey: String,
    val deviceName: String,
    val deviceEncryptionKeyId: Long,
    val deviceEncryptionPublicKey: String,
)
