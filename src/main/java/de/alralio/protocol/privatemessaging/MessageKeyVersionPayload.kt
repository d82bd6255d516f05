/*
 * Serializable pairing of a public key string with its integer version.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class MessageKeyVersionPayload(
    val version: Int,
    val publicKey: String,
)
