/*
 * Describes the client's suspending calls to a central billing service. They read subscription
 * status, start a Pro checkout and then claim it, restore a subscription, and preview a transfer
 * before making it. Claim, restore, transfer and both status calls return a SubscriptionStatus. A
 * parallel set of Play calls takes a PlayAction instead.
 */
package de.alralio.centralclient.subscriptions

import de.alralio.application.subscriptions.PlayAction
import de.alralio.centralapi.billing.BillingAttemptReport
import de.alralio.centralapi.billing.ClaimProSubscriptionRequest
import de.alralio.centralapi.billing.ProSubscriptionCheckout
import de.alralio.centralapi.billing.ProSubscriptionTransferPreview
import de.alralio.centralapi.billing.ProSubscriptionTransferPreviewRequest
import de.alralio.centralapi.billing.SubscriptionStatus
import de.alralio.centralapi.billing.TransferProSubscriptionRequest

/**
 * reportAttempt and the four Play methods have default bodies that throw
 * UnsupportedOperationException. An implementation may leave them out, and callers must expect
 * that exception when it does. The other six methods are abstract, so every implementation must
 * supply them.
 */
interface CentralSubscriptionGateway {
    /** Reports a billing checkout attempt. */
    suspend fun reportAttempt(report: BillingAttemptReport): Unit = throw UnsupportedOperationException()

    /** Starts a Play subscription checkout. */
    suspend fun playCheckout(request: PlayAction): ProSubscriptionCheckout = throw UnsupportedOperationException()

    /** Returns the Play subscription status for the given operation. */
    suspend fun playStatus(
        operation: String,
        request: PlayAction,
    ): SubscriptionStatus = throw UnsupportedOperationException()

    /** Previews a Play subscription transfer. */
    suspend fun playPreview(request: PlayAction): ProSubscriptionTransferPreview = throw UnsupportedOperationException()

    /** Reads the current subscription status. */
    suspend fun subscriptionStatus(): SubscriptionStatus

    /** Starts a Pro subscription checkout. */
    suspend fun startProSubscriptionCheckout(): ProSubscriptionCheckout

    /** Claims the Pro subscription after checkout. */
    suspend fun claimProSubscription(request: ClaimProSubscriptionRequest): SubscriptionStatus

    /** Restores a Pro subscription. */
    suspend fun restoreProSubscription(request: ClaimProSubscriptionRequest): SubscriptionStatus

    /** Previews a Pro subscription transfer. */
    suspend fun transferPreview(
        request: ProSubscriptionTransferPreviewRequest,
    ): ProSubscriptionTransferPreview

    /** Transfers the Pro subscription. */
    suspend fun transferProSubscription(request: TransferProSubscriptionRequest): SubscriptionStatus
}
