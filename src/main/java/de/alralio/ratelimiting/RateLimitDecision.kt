/*
 * Outcome of one check: accepted, refused, or refused past the disconnect threshold.
 */
package de.alralio.ratelimiting

enum class RateLimitDecision {
    ALLOWED,
    REJECTED,
    DISCONNECT,
}
