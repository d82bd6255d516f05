/*
 * Result of starting a Pro checkout, holding the app account token for the purchase.
 */
package de.alralio.application.subscriptions

data class ProSubscriptionCheckout(
    val appAccountToken: String,
)
