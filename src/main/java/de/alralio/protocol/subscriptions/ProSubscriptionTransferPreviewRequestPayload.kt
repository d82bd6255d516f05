/*
 * Serializable request payload whose construction rejects blank transaction and account token
 * values.
 */
package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

@Serializable
data class ProSubscriptionTransferPreviewRequestPayload(
    val transactionId: String,
    val environment: AppStoreEnvironment,
    val appAccountToken: String,
) {
    /**
     * Also runs on decoding, throwing IllegalArgumentException.
     */
    init {
        require(transactionId.isNotBlank())
        require(appAccountToken.isNotBlank())
    }
}
