/*
 * Single-field kotlinx-serializable record whose one Long has no default, so decoding requires it.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class ProSubscriptionCheckoutPending(
    val retryAtEpochMillis: Long,
)
