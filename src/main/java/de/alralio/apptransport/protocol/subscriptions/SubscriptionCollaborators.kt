/*
 * Bundles the dependencies that the subscription protocol handler needs, so they travel as one
 * value. The quota status and subscription providers are required. Attribution and push usage are
 * optional and default to null.
 */
package de.alralio.apptransport.protocol.subscriptions

import de.alralio.application.notifications.PushQuotaStatusProviderInterface
import de.alralio.application.notifications.PushUsageRepositoryInterface
import de.alralio.application.subscriptions.LocalBillingAttempt
import de.alralio.application.subscriptions.SubscriptionAttributionService
import de.alralio.application.subscriptions.SubscriptionProviderInterface

/**
 * recordAttempt defaults to a lambda that does nothing, so callers that do not record billing
 * attempts can leave it out.
 */
data class SubscriptionCollaborators(
    val pushQuotaStatusProvider: PushQuotaStatusProviderInterface,
    val subscriptionProvider: SubscriptionProviderInterface,
    val attributionService: SubscriptionAttributionService? = null,
    val pushUsageRepository: PushUsageRepositoryInterface? = null,
    val recordAttempt: suspend (LocalBillingAttempt) -> Unit = {},
)
