/*
 * Holds a serializable request to transfer a Pro subscription, checked on construction.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class TransferProSubscriptionRequest(
    val transactionId: String,
    val environment: AppStoreEnvironment,
    val appAccountToken: String,
    val expectedSourceInstallationId: String
) {
    /**
     * A blank string field throws IllegalArgumentException here, also during deserialization;
     * environment goes unchecked.
     */
    init {
        require(transactionId.isNotBlank())
        require(appAccountToken.isNotBlank())
        require(expectedSourceInstallationId.isNotBlank())
    }
}
