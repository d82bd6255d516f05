/*
 * Serializable achievement event whose four fields have no defaults, so decoding fails if one is
 * missing.
 */
package de.alralio.protocol.metrics

import kotlinx.serialization.Serializable

@Serializable
data class SinceLastLoginAchievementPayload(
    val eventId: String,
    val key: String,
    val occurredAtEpochMillis: Long,
    val player: SinceLastLoginPlayerPayload,
)
