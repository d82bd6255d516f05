/*
 * Pairs a device and its encryption public key with the key versions it still lacks.
 */
package de.alralio.application.privatemessaging.keys

public data class DeviceAwaitingGrant(
    public val deviceId: String,
    public val deviceEncryptionPublicKeyBase64Url: String,
    public val missingVersions: List<Int>,
)
