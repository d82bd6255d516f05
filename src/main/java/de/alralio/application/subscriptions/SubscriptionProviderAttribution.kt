/*
 * Pairs a subscription reference string with the UserId it belongs to.
 */
package de.alralio.application.subscriptions

import de.alralio.domain.player.UserId

data class SubscriptionProviderAttribution(
    val subscriptionReference: String,
    val userId: UserId,
)
