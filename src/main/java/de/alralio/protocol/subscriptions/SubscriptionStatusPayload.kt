/*
 * Holds a subscription's status as a serializable value: a required plan plus optional product,
 * expiry, renewal, provider and store details.
 */
package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

/**
 * Every property except plan defaults to null, so input that omits them still decodes.
 */
@Serializable
data class SubscriptionStatusPayload(
    val plan: SubscriptionPlanPayload,
    val productId: String? = null,
    val expiresAtEpochMillis: Long? = null,
    val autoRenews: Boolean? = null,
    val renewalDateEpochMillis: Long? = null,
    val providedByUserId: String? = null,
    val providedByUsername: String? = null,
    val store: String? = null,
    val basePlanId: String? = null,
)
