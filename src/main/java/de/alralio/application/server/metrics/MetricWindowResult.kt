/*
 * Carries a metric value plus an optional leading player, timestamp and per-player breakdown.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.player.UserId

data class MetricWindowResult(
    val value: Double,
    val leadingPlayerId: UserId? = null,
    val occurredAtEpochMillis: Long? = null,
    val breakdown: Map<UserId, Int> = emptyMap(),
)
