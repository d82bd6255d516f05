/*
 * Describes a subscription as a plan plus optional details.
 */
package de.alralio.application.subscriptions

/**
 * Every field except plan defaults to null, so a status can be built from the plan alone; times
 * are epoch milliseconds.
 */
data class SubscriptionStatus(
    val plan: SubscriptionPlan,
    val productId: String? = null,
    val expiresAtEpochMillis: Long? = null,
    val autoRenews: Boolean? = null,
    val renewalDateEpochMillis: Long? = null,
    val subscriptionReference: String? = null,
    val providedByUserId: String? = null,
    val providedByUsername: String? = null,
    val store: String? = null,
    val basePlanId: String? = null,
)
