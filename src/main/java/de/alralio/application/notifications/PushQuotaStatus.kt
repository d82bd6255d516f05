/*
 * Holds one quota window's used and allowed push deliveries, its reset time, and whether the limit
 * applies.
 */
package de.alralio.application.notifications

/**
 * Push delivery quota for the current quota window.
 *
 * [remainingDeliveries] is [Int.MAX_VALUE] when [isUnlimited] is set.
 */
data class PushQuotaStatus(
    val usedDeliveries: Int,
    val deliveryLimit: Int,
    val resetsAtEpochMillis: Long,
    val isUnlimited: Boolean
) {
    /**
     * Clamped at zero, so 12 used against a limit of 10 yields 0, not -2.
     */
    val remainingDeliveries: Int
        get() = if (isUnlimited) Int.MAX_VALUE else (deliveryLimit - usedDeliveries).coerceAtLeast(0)
}
