package de.alralio.application.server.metrics

import de.alralio.domain.events.BossType
import de.alralio.domain.metrics.SinceLastLoginFactId
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.UserId

/** A scored fact together with the data used to present it. */
data class ScoredFact(
    val factId: SinceLastLoginFactId,
    val result: MetricWindowResult,
    val subjectPlayer: KnownPlayer? = null,
    val players: List<KnownPlayer> = emptyList(),
    val absenceSecondsByPlayer: Map<UserId, Long> = emptyMap(),
    val achievements: List<AchievementHighlight> = emptyList(),
    val mobType: BossType? = null,
    val victims: List<PlayerCount> = emptyList(),
)
