/*
 * Implements a token bucket. Tokens refill in proportion to elapsed clock time, capped at
 * capacity, and each allowed acquire spends one. Failed acquires in a row are counted, so a caller
 * who keeps failing moves from REJECTED to DISCONNECT.
 */
package de.alralio.ratelimiting

class TokenBucketRateLimiter(
    private val capacity: Int,
    private val refillPerSecond: Int,
    private val disconnectAfter: Int,
    private val clockNanos: () -> Long = System::nanoTime,
) {
    /**
     * Starts full, so a new bucket allows an immediate burst of capacity messages.
     */
    private var tokens = capacity.toDouble()
    private var lastRefillNanos = clockNanos()
    private var consecutiveRejections = 0

    init {
        require(capacity > 0) { "Token bucket capacity must be positive." }
        require(refillPerSecond > 0) { "Token bucket refill rate must be positive." }
        require(disconnectAfter > 0) { "Disconnect threshold must be positive." }
    }

    @Synchronized
    fun acquire(): RateLimitDecision {
        refill()
        if (tokens >= 1.0) {
            tokens -= 1.0
            consecutiveRejections = 0
            return RateLimitDecision.ALLOWED
        }
        // A successful acquire resets this count, so only an unbroken run counts. With
        // disconnectAfter 3, the third rejection in a row returns DISCONNECT.
        consecutiveRejections += 1
        return if (consecutiveRejections >= disconnectAfter) {
            RateLimitDecision.DISCONNECT
        } else {
            RateLimitDecision.REJECTED
        }
    }

    private fun refill() {
        val now = clockNanos()
        // Clamped so a clock that goes backwards never removes tokens.
        val elapsedNanos = (now - lastRefillNanos).coerceAtLeast(0L)
        val elapsedSeconds = elapsedNanos / NANOS_PER_SECOND
        // Fractions accumulate. At 4 per second, 0.25 s adds one token.
        tokens = minOf(capacity.toDouble(), tokens + elapsedSeconds * refillPerSecond)
        lastRefillNanos = now
    }

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
