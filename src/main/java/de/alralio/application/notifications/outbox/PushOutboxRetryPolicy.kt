/*
 * Computes exponential backoff for push retries, doubling an initial delay per attempt with both
 * the exponent and the resulting delay capped.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.push.PushOutboxDelivery

class PushOutboxRetryPolicy(
    private val initialDelayMillis: Long = INITIAL_RETRY_DELAY_MILLIS,
    private val maximumDelayMillis: Long = MAXIMUM_RETRY_DELAY_MILLIS,
    private val maximumExponent: Int = MAXIMUM_RETRY_EXPONENT,
) {
    /**
     * Uses the highest attemptCount in the batch, so the list must be non-empty because maxOf
     * throws otherwise.
     */
    fun retryDelayMillis(deliveries: List<PushOutboxDelivery>): Long =
        retryDelayMillis(deliveries.maxOf(PushOutboxDelivery::attemptCount))

    fun retryDelayMillis(attemptCount: Int): Long {
        val exponent = attemptCount.coerceIn(0, maximumExponent)
        // With defaults, 0 attempts gives 5000 ms, 3 gives 40000, and 4 or more gives 80000 capped
        // to 60000; negative counts clamp to 5000.
        return (initialDelayMillis * (1L shl exponent))
            .coerceAtMost(maximumDelayMillis)
    }

    private companion object {
        const val INITIAL_RETRY_DELAY_MILLIS = 5_000L
        const val MAXIMUM_RETRY_DELAY_MILLIS = 60_000L
        const val MAXIMUM_RETRY_EXPONENT = 4
    }
}
