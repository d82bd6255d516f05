/*
 * Serializable request holding a transaction id, an AppStoreEnvironment and an account token.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class ProSubscriptionTransferPreviewRequest(
    val transactionId: String,
    val environment: AppStoreEnvironment,
    val appAccountToken: String,
) {
    /**
     * require throws IllegalArgumentException when either string is empty or whitespace-only.
     */
    init {
        require(transactionId.isNotBlank())
        require(appAccountToken.isNotBlank())
    }
}
