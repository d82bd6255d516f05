/*
 * Declares suspending subscription operations: reading status, starting a Pro checkout, and
 * claiming, restoring, previewing or transferring an App Store transaction. Claim, restore and
 * transfer return the resulting SubscriptionStatus. Preview and transfer both take an app account
 * token, and transfer also takes the expected source installation id.
 */
package de.alralio.application.subscriptions

interface SubscriptionProviderInterface {
    suspend fun status(): SubscriptionStatus

    suspend fun startProCheckout(): ProSubscriptionCheckout

    suspend fun claimProSubscription(
        transactionId: String,
        environment: AppStoreEnvironment,
    ): SubscriptionStatus

    suspend fun restoreProSubscription(
        transactionId: String,
        environment: AppStoreEnvironment,
    ): SubscriptionStatus

    suspend fun transferPreview(
        transactionId: String,
        environment: AppStoreEnvironment,
        appAccountToken: String,
    ): ProSubscriptionTransferPreview

    suspend fun transferProSubscription(
        transactionId: String,
        environment: AppStoreEnvironment,
        appAccountToken: String,
        expectedSourceInstallationId: String,
    ): SubscriptionStatus

    /**
     * These Play methods throw UnsupportedOperationException by default, so an implementation only
     * needs to override them if it handles PlayAction requests.
     */
    suspend fun playCheckout(request: PlayAction): ProSubscriptionCheckout =
        throw UnsupportedOperationException()

    suspend fun playStatus(operation: String, request: PlayAction): SubscriptionStatus =
        throw UnsupportedOperationException()

    suspend fun playPreview(request: PlayAction): ProSubscriptionTransferPreview =
        throw UnsupportedOperationException()
}
