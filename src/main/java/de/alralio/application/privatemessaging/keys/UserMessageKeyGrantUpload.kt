package de.alralio.application.privatemessaging.keys

/** Encrypted message-key grant upload. */
data class UserMessageKeyGrantUpload(
    val deviceId: String,
    val version: Int,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
)
