/*
 * Serializable widget data: only the state is required; headline fact, secondary facts and the
 * epoch-millisecond range default to null or empty.
 */
package de.alralio.protocol.metrics

import kotlinx.serialization.Serializable

@Serializable
data class SinceLastLoginWidgetPayload(
    val state: SinceLastLoginWidgetState,
    val headline: SinceLastLoginFactPayload? = null,
    val secondary: List<SinceLastLoginFactPayload> = emptyList(),
    val fromEpochMillis: Long? = null,
    val toEpochMillis: Long? = null,
)
