/*
 * Adapts the application's subscription interface to a central gateway. Each call looks up the
 * gateway again through the supplied function and forwards the arguments. For App Store calls, it
 * first wraps them in request objects with the environment converted to wire form. Replies are
 * mapped back into application types: statuses through toApplicationStatus, and transfer previews
 * rebuilt field by field. A gateway's pending checkout error is rethrown as the application's
 * pending exception.
 */
package de.alralio.centralclient.subscriptions

import de.alralio.application.subscriptions.AppStoreEnvironment
import de.alralio.application.subscriptions.PlayAction
import de.alralio.application.subscriptions.ProSubscriptionCheckout
import de.alralio.application.subscriptions.ProSubscriptionCheckoutPendingException
import de.alralio.application.subscriptions.ProSubscriptionTransferPreview
import de.alralio.application.subscriptions.SubscriptionPlan
import de.alralio.application.subscriptions.SubscriptionProviderInterface
import de.alralio.application.subscriptions.SubscriptionRejectedException
import de.alralio.application.subscriptions.SubscriptionStatus
import de.alralio.centralapi.billing.ClaimProSubscriptionRequest
import de.alralio.centralapi.billing.ProSubscriptionTransferPreviewRequest
import de.alralio.centralapi.billing.TransferProSubscriptionRequest
import de.alralio.centralapi.billing.AppStoreEnvironment as CentralAppStoreEnvironment
import de.alralio.centralapi.billing.SubscriptionPlan as CentralSubscriptionPlan
import de.alralio.centralapi.billing.SubscriptionStatus as CentralSubscriptionStatus

/**
 * The factory runs on every request rather than once at construction, so the provider picks up
 * whatever gateway the function returns at call time, including null.
 */
class CentralSubscriptionProvider(
    private val centralClient: () -> CentralSubscriptionGateway?,
) : SubscriptionProviderInterface {
    override suspend fun playCheckout(request: PlayAction): ProSubscriptionCheckout {
        try {
            return ProSubscriptionCheckout(central().playCheckout(request).appAccountToken)
        } catch (error: CentralSubscriptionCheckoutPendingException) {
            throw ProSubscriptionCheckoutPendingException(error.retryAtEpochMillis)
        }
    }

    /**
     * The operation string is passed to the gateway as is, without validation.
     */
    override suspend fun playStatus(operation: String, request: PlayAction): SubscriptionStatus =
        central().playStatus(operation, request).toApplicationStatus()

    /**
     * The gateway's preview is copied into the application type using the same three fields as
     * transferPreview.
     */
    override suspend fun playPreview(request: PlayAction): ProSubscriptionTransferPreview =
        central().playPreview(request).let {
            ProSubscriptionTransferPreview(it.sourceInstallationId, it.targetInstallationId, it.expiresAtEpochMillis)
        }

    override suspend fun status(): SubscriptionStatus =
        central().subscriptionStatus().toApplicationStatus()

    /**
     * Follows the same pending-to-application translation as playCheckout, but with no request
     * payload.
     */
    override suspend fun startProCheckout(): ProSubscriptionCheckout {
        try {
            return ProSubscriptionCheckout(central().startProSubscriptionCheckout().appAccountToken)
        } catch (error: CentralSubscriptionCheckoutPendingException) {
            throw ProSubscriptionCheckoutPendingException(error.retryAtEpochMillis)
        }
    }

    /**
     * The receiver is evaluated before the arguments, so an unavailable gateway throws before the
     * environment is converted.
     */
    override suspend fun claimProSubscription(
        transactionId: String,
        environment: AppStoreEnvironment,
    ): SubscriptionStatus =
        central()
            .claimProSubscription(
                ClaimProSubscriptionRequest(
                    transactionId = transactionId,
                    environment = environment.toWireEnvironment(),
                ),
            )
            .toApplicationStatus()

    /**
     * Builds the same request type as claimProSubscription; the two differ only in which gateway
     * method receives it.
     */
    override suspend fun restoreProSubscription(
        transactionId: String,
        environment: AppStoreEnvironment,
    ): SubscriptionStatus =
        central()
            .restoreProSubscription(
                ClaimProSubscriptionRequest(
                    transactionId = transactionId,
                    environment = environment.toWireEnvironment(),
                ),
            )
            .toApplicationStatus()

    override suspend fun transferPreview(
        transactionId: String,
        environment: AppStoreEnvironment,
        appAccountToken: String,
    ): ProSubscriptionTransferPreview =
        central()
            .transferPreview(
                ProSubscriptionTransferPreviewRequest(
                    transactionId = transactionId,
                    environment = environment.toWireEnvironment(),
                    appAccountToken = appAccountToken,
                ),
            )
            .let {
                ProSubscriptionTransferPreview(it.sourceInstallationId, it.targetInstallationId, it.expiresAtEpochMillis)
            }

    /**
     * The expected source installation id is sent alongside the token unchanged; any comparison
     * against the current owner happens in the gateway.
     */
    override suspend fun transferProSubscription(
        transactionId: String,
        environment: AppStoreEnvironment,
        appAccountToken: String,
        expectedSourceInstallationId: String,
    ): SubscriptionStatus =
        central()
            .transferProSubscription(
                TransferProSubscriptionRequest(
                    transactionId = transactionId,
                    environment = environment.toWireEnvironment(),
                    appAccountToken = appAccountToken,
                    expectedSourceInstallationId = expectedSourceInstallationId,
                ),
            )
            .toApplicationStatus()

    /**
     * A null gateway becomes a SubscriptionRejectedException with a fixed code, so callers see a
     * rejection rather than a null pointer.
     */
    private fun central(): CentralSubscriptionGateway =
        centralClient() ?: throw SubscriptionRejectedException("SUBSCRIPTION_VERIFICATION_UNAVAILABLE")
}

/*
 * Both conversions below use exhaustive when expressions with no else branch, so adding an enum
 * constant on either side stops compilation until the mapping is extended.
 */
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
