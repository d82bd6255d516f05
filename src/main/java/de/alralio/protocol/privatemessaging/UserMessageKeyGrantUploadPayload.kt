package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

/**
 * Encrypted wrap for one device.
 */
@Serializable
data class UserMessageKeyGrantUploadPayload(
    val deviceId: String,
    val version: Int,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
)
