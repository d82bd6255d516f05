/*
 * Serializable body pairing a key version number with one ciphertext string.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class RejectUserMessageKeyGrantPayload(
    val version: Int,
    val ciphertextBase64Url: String,
)
