/*
 * Serializable challenge for one authentication attempt, expiring at the given epoch-millisecond
 * time.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationChallengePayload(
    val attemptId: String,
    val challenge: String,
    val expiresAtEpochMillis: Long,
)
