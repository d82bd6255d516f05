/*
 * Carries the challenge issued for a pairing attempt, with its expiry.
 */
package de.alralio.application.security.pairing

import java.time.Instant

data class PairingChallenge(
    val attemptId: String,
    val challenge: String,
    val expiresAt: Instant,
)
