/*
 * Serializable pairing proof: an attempt id, its signature, and an optional public key, null when
 * absent.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
public data class PairingProofPayload(
    val attemptId: String,
    val signature: String,
    val userMessagePublicKey: String? = null,
)
