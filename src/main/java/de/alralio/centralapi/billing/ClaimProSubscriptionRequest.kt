/*
 * Request body for claiming Pro with an App Store transaction, checked when constructed.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class ClaimProSubscriptionRequest(
    val transactionId: String,
    val environment: AppStoreEnvironment,
) {
    init {
        // Whitespace-only IDs also fail here, throwing IllegalArgumentException.
        require(transactionId.isNotBlank()) { "The App Store transaction ID must not be blank." }
    }
}
