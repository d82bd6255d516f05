/*
 * Kotlinx-serializable message whose only field is a public key string.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizeDeviceEnrollmentKeyPayload(
    val publicKey: String,
)
