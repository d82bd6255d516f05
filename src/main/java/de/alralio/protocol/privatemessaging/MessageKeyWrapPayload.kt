/*
 * Serializable wrapped message key: a user-or-device target, three string fields and an optional
 * key version.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

/**
 * userKeyVersion defaults to null, so decoding accepts input without that field.
 */
@Serializable
data class MessageKeyWrapPayload(
    val target: MessageKeyWrapTargetPayload,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
    val userKeyVersion: Int? = null,
)
