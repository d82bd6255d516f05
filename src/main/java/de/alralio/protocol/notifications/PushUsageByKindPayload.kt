/*
 * Serializable payload pairing a Long reset timestamp with a list of per-kind delivery counts.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class PushUsageByKindPayload(
    val resetsAtEpochMillis: Long,
    val kinds: List<PushUsageKindPayload>,
)
