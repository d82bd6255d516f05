package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

/** Google Play checkout data: the obfuscated account ID, the checkout attempt and the store. */
@Serializable
data class GooglePlayCheckoutPayload(
    val obfuscatedAccountId: String,
    val attemptId: String,
    val store: String,
)
