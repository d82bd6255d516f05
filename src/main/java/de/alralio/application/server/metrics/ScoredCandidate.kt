package de.alralio.application.server.metrics

import de.alralio.domain.metrics.SinceLastLoginFactId
import de.alralio.domain.player.UserId

/** A scored fact candidate. */
data class ScoredCandidate(
    val factId: SinceLastLoginFactId,
    val score: Double,
    val involvesFavorite: Boolean,
    val guaranteed: Boolean = false,
    val priority: Int = 0,
    val playerIds: Set<UserId> = emptySet(),
    val qualified: Boolean = false,
)
