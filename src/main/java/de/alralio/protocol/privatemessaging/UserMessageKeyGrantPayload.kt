/*
 * Plain data record for one message key grant, kept as strings and an Int version.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized field names, so renaming one changes the encoded format.
 */
@Serializable
data class UserMessageKeyGrantPayload(
    val version: Int,
    val publicKey: String,
    val createdByDeviceId: String,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
)
