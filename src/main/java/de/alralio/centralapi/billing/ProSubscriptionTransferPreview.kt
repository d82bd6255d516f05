/*
 * Serializable record pairing two installation id strings with an expiry Long; with no defaults,
 * decoding requires all three.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class ProSubscriptionTransferPreview(
    val sourceInstallationId: String,
    val targetInstallationId: String,
    val expiresAtEpochMillis: Long,
)
