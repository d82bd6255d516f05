/*
 * Sends each message check to one of two independent token buckets, chosen by whether the
 * connection is authenticated. Both buckets share one clock. Each bucket keeps its own tokens and
 * rejection streak, so a connection that becomes authenticated starts with the authenticated
 * bucket's full burst.
 */
package de.alralio.ratelimiting

class ConnectionRateLimiter(
    authenticatedMessagesPerSecond: Int,
    unauthenticatedMessagesPerSecond: Int,
    authenticatedBurstCapacity: Int,
    unauthenticatedBurstCapacity: Int,
    disconnectAfter: Int,
    clockNanos: () -> Long = System::nanoTime,
) {
    private val authenticatedLimiter = TokenBucketRateLimiter(
        capacity = authenticatedBurstCapacity,
        refillPerSecond = authenticatedMessagesPerSecond,
        disconnectAfter = disconnectAfter,
        clockNanos = clockNanos,
    )

    /**
     * A threshold of 1 means the first rejection while unauthenticated already returns DISCONNECT.
     */
    private val unauthenticatedLimiter = TokenBucketRateLimiter(
        capacity = unauthenticatedBurstCapacity,
        refillPerSecond = unauthenticatedMessagesPerSecond,
        disconnectAfter = 1,
        clockNanos = clockNanos,
    )

    fun acquire(authenticated: Boolean): RateLimitDecision {
        return if (authenticated) {
            authenticatedLimiter.acquire()
        } else {
            unauthenticatedLimiter.acquire()
        }
    }
}
