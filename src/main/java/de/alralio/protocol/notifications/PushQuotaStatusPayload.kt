/*
 * Serializable snapshot of used deliveries, their limit and the reset instant in epoch
 * milliseconds.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
public data class PushQuotaStatusPayload(
    val usedDeliveries: Int,
    val deliveryLimit: Int,
    val resetsAtEpochMillis: Long,
    val isUnlimited: Boolean = false,
)
