/*
 * Kotlinx-serializable transfer preview from a source installation to a target one, with an expiry
 * instant in epoch milliseconds.
 */
package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

@Serializable
data class ProSubscriptionTransferPreviewPayload(
    val sourceInstallationId: String,
    val targetInstallationId: String,
    val expiresAtEpochMillis: Long
)
