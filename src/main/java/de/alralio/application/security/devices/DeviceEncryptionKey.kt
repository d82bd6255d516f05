/*
 * Pairs a device public key with its numeric ID.
 */
package de.alralio.application.security.devices

data class DeviceEncryptionKey(
    val keyId: Long,
    val publicKeyBase64Url: String,
) {
    /**
     * Every instance has a positive ID and a non-blank key, and any other values throw
     * IllegalArgumentException.
     */
    init {
        require(keyId > 0L) {
            "The device encryption key ID must be positive."
        }
        require(publicKeyBase64Url.isNotBlank()) {
            "The device encryption public key must not be blank."
        }
    }
}
