/*
 * Carries the source and target installation ids and an expiry time in epoch milliseconds.
 */
package de.alralio.application.subscriptions

data class ProSubscriptionTransferPreview(
    val sourceInstallationId: String,
    val targetInstallationId: String,
    val expiresAtEpochMillis: Long,
)
