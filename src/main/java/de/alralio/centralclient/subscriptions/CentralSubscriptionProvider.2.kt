/*
 * Translates subscription data between the application's billing types and the central API's wire
 * types: the store environment is mapped outward, and a received status is mapped back into an
 * application SubscriptionStatus. Both conversions use exhaustive when expressions with no else
 * branch, so adding an enum constant on either side stops compilation until the mapping is
 * extended.
 */
package de.alralio.centralclient.subscriptions

import de.alralio.application.subscriptions.AppStoreEnvironment
import de.alralio.application.subscriptions.SubscriptionPlan
import de.alralio.application.subscriptions.SubscriptionStatus
import de.alralio.centralapi.billing.AppStoreEnvironment as CentralAppStoreEnvironment
import de.alralio.centralapi.billing.SubscriptionPlan as CentralSubscriptionPlan
import de.alralio.centralapi.billing.SubscriptionStatus as CentralSubscriptionStatus

private fun AppStoreEnvironment.toWireEnvironment(): CentralAppStoreEnvironment =
    when (this) {
        AppStoreEnvironment.PRODUCTION -> CentralAppStoreEnvironment.PRODUCTION
        AppStoreEnvironment.SANDBOX -> CentralAppStoreEnvironment.SANDBOX
        AppStoreEnvironment.XCODE -> CentralAppStoreEnvironment.XCODE
    }

/**
 * Only the plan needs an enum mapping; every other field is passed through by name with its value
 * unchanged.
 */
private fun CentralSubscriptionStatus.toApplicationStatus(): SubscriptionStatus =
    SubscriptionStatus(
        plan = when (plan) {
            CentralSubscriptionPlan.FREE -> SubscriptionPlan.FREE
            CentralSubscriptionPlan.PRO -> SubscriptionPlan.PRO
        },
        productId = productId,
        expiresAtEpochMillis = expiresAtEpochMillis,
        autoRenews = autoRenews,
        renewalDateEpochMillis = renewalDateEpochMillis,
        subscriptionReference = subscriptionReference,
        store = store,
        basePlanId = basePlanId,
    )
