/*
 * Holds a serializable snapshot of push-delivery quota usage, checks its values when constructed,
 * and derives remaining credit and exhaustion from the stored counts.
 */
package de.alralio.centralapi.push

import kotlinx.serialization.Serializable

/**
 * Push-delivery quota status.
 *
 * @property usedDeliveries Successful deliveries in the current quota window.
 * @property deliveryLimit Configured delivery limit.
 * @property resetsAtEpochMillis Time at which the quota resets, in epoch milliseconds.
 * @property isUnlimited Whether push deliveries have no limit.
 */
@Serializable
public data class PushQuotaStatus(
    val usedDeliveries: Int,
    val deliveryLimit: Int,
    val resetsAtEpochMillis: Long,
    val isUnlimited: Boolean = false,
) {
    /**
     * Any broken rule throws IllegalArgumentException, so the derived properties can rely on these
     * ranges.
     */
    init {
        require(usedDeliveries >= 0) { "The used delivery count must not be negative." }
        // This applies even when isUnlimited is true, so an unlimited status still needs a
        // positive limit.
        require(deliveryLimit > 0) { "The delivery limit must be positive." }
        // For example, used 12 with limit 10 is rejected unless isUnlimited is set, which keeps
        // remainingDeliveries from going negative when a limit applies.
        require(isUnlimited || usedDeliveries <= deliveryLimit) {
            "The used delivery count must not exceed the limit."
        }
        require(resetsAtEpochMillis > 0) { "The quota reset timestamp must be positive." }
    }

    /** Number of deliveries left before the configured limit is reached. */
    public val remainingDeliveries: Int
        get() = if (isUnlimited) Int.MAX_VALUE else deliveryLimit - usedDeliveries

    /** Whether the quota window has no remaining delivery credit. */
    public val exhausted: Boolean
        get() = !isUnlimited && remainingDeliveries == 0
}
