/*
 * Serializable entry of PushUsageByKindPayload.kinds, pairing a kind string with its delivery
 * count.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class PushUsageKindPayload(
    val kind: String,
    val deliveries: Int,
)
