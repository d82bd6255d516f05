/*
 * Builds the exact bytes of a pairing transcript by joining, with newlines and in UTF-8, a fixed
 * version tag, the attempt id, the device key, the encryption key's id and public key, and the
 * challenge. Any change to the order or the tag changes every result.
 */
package de.alralio.application.security.pairing

import de.alralio.application.security.devices.DeviceEncryptionKey

/** Canonical v3 pairing transcript. */
object PairingTranscript {
    fun encode(
        attemptId: String,
        devicePublicKey: String,
        challenge: String,
        encryptionKey: DeviceEncryptionKey,
    ): ByteArray = listOf(
        "alralio-pairing-v3",
        attemptId,
        devicePublicKey,
        encryptionKey.keyId.toString(),
        encryptionKey.publicKeyBase64Url,
        challenge,
    ).joinToString("\n").toByteArray(Charsets.UTF_8)
}
