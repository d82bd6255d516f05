/*
 * Serializable proof holding an attempt id and signature; the public key is optional and defaults
 * to null.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationProofPayload(
    val attemptId: String,
    val signature: String,
    val userMessagePublicKey: String? = null,
)
