/*
 * Keeps pending pairing attempts in memory in a concurrent map keyed by attempt id. Each attempt
 * can be taken at most once, and sweepExpired removes expired entries that were never taken.
 */
package de.alralio.application.security.pairing

import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class PairingAttemptRegistry {
    private val attempts = ConcurrentHashMap<String, PairingAttempt>()

    fun store(attempt: PairingAttempt) { attempts[attempt.id] = attempt }
    fun takeActive(connectionId: String, attemptId: String, now: Instant): PairingAttempt {
        // Removes the attempt before validating it, so a failed check still uses it up and it
        // cannot be retried.
        val attempt = attempts.remove(attemptId)
            ?: throw SecurityRejectedException(SecurityErrorCode.PAIRING_ATTEMPT_NOT_FOUND)
        // An attempt expiring exactly at now counts as expired, and a wrong connection gets the
        // same error.
        if (attempt.connectionId != connectionId || !attempt.expiresAt.isAfter(now)) {
            throw SecurityRejectedException(SecurityErrorCode.PAIRING_ATTEMPT_EXPIRED)
        }
        return attempt
    }

    fun sweepExpired(now: Instant) {
        attempts.entries.removeIf { !it.value.expiresAt.isAfter(now) }
    }
}
