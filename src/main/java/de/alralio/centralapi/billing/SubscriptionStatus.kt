/*
 * Holds a serializable snapshot of a subscription: the plan plus optional product, expiry, renewal
 * and store details. The init checks make any inconsistent construction fail with
 * IllegalArgumentException.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatus(
    val plan: SubscriptionPlan,
    val productId: String? = null,
    val expiresAtEpochMillis: Long? = null,
    val autoRenews: Boolean? = null,
    val renewalDateEpochMillis: Long? = null,
    val subscriptionReference: String? = null,
    val store: String? = null,
    val basePlanId: String? = null,
) {
    init {
        // A null, empty or whitespace-only productId is accepted with any plan, but a non-blank
        // one, such as "x", is accepted only with PRO.
        require(productId.isNullOrBlank() || plan == SubscriptionPlan.PRO) {
            "Only a Pro entitlement can have an App Store product."
        }
        // A null expiry is allowed, but zero or a negative value throws.
        require(expiresAtEpochMillis == null || expiresAtEpochMillis > 0L) {
            "The subscription expiry must be positive when present."
        }
    }
}
