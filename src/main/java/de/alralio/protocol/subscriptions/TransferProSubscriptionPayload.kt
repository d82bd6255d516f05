/*
 * Serializable payload with transaction, token and installation identifiers plus store
 * environment, refusing blank strings.
 */
package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

@Serializable
data class TransferProSubscriptionPayload(
    val transactionId: String,
    val environment: AppStoreEnvironment,
    val appAccountToken: String,
    val expectedSourceInstallationId: String,
) {
    /**
     * Each require throws IllegalArgumentException, including for whitespace-only strings.
     */
    init {
        require(transactionId.isNotBlank())
        require(appAccountToken.isNotBlank())
        require(expectedSourceInstallationId.isNotBlank())
    }
}
