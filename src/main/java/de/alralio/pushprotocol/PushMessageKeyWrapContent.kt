package de.alralio.pushprotocol

import kotlinx.serialization.Serializable

/// Wrapped message-key content for a specific target.
@Serializable
public data class PushMessageKeyWrapContent(
    val target: String,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
    val userKeyVersion: Int? = null,
)
