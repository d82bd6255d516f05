/*
 * Carries a single token string as a kotlinx-serializable checkout payload.
 */
package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

@Serializable
data class ProSubscriptionCheckoutPayload(
    val appAccountToken: String
)
