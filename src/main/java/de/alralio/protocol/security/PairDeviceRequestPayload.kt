/*
 * Serializable pairing request carrying a pairing secret, device name, public key, and an
 * encryption public key with its id.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class PairDeviceRequestPayload(
    val pairingSecret: String,
    val deviceName: String,
    val devicePublicKey: String,
    val deviceEncryptionKeyId: Long,
    val deviceEncryptionPublicKey: String,
)
