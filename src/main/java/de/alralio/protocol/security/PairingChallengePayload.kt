package de.alralio.protocol.security

import kotlinx.serialization.Serializable

/**
 * Startet einen Pairing-Versuch.
 */
@Serializable
data class PairingChallengePayload(
    val attemptId: String,
    val challenge: String,
    val expiresAtEpochMillis: Long,
)
