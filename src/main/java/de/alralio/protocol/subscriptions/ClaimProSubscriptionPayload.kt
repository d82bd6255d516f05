/*
 * Carries a Pro claim's App Store transaction ID and environment, rejecting blank IDs at
 * construction.
 */
package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

/** Request to claim a Pro subscription with an App Store transaction. */
@Serializable
data class ClaimProSubscriptionPayload(
    val transactionId: String,
    val environment: AppStoreEnvironment,
) {
    init {
        // Whitespace-only IDs also throw IllegalArgumentException.
        require(transactionId.isNotBlank()) { "The App Store transaction ID must not be blank." }
    }
}
