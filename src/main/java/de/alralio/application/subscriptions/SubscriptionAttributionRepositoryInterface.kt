/*
 * Loads and saves the single stored attribution, which the service reads and overwrites.
 */
package de.alralio.application.subscriptions

interface SubscriptionAttributionRepositoryInterface {
    suspend fun load(): SubscriptionProviderAttribution?
    suspend fun save(attribution: SubscriptionProviderAttribution)
}
