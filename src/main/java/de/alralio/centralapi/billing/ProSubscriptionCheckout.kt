/*
 * Wraps the App Store account token for a subscription checkout and refuses blank tokens.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class ProSubscriptionCheckout(
    val appAccountToken: String,
) {
    init {
        // Empty or whitespace-only tokens throw IllegalArgumentException when constructed.
        require(appAccountToken.isNotBlank()) {
            "The App Store account token must not be blank."
        }
    }
}
