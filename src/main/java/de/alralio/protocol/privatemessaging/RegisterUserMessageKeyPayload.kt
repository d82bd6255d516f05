/*
 * Serializable body carrying one public key string for message key registration.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class RegisterUserMessageKeyPayload(
    val publicKey: String,
)
