/*
 * Challenge data for a client: attempt id, challenge string and expiry.
 */
package de.alralio.application.security.authentication

import java.time.Instant

data class AuthenticationChallenge(val attemptId: String, val challenge: String, val expiresAt: Instant)
