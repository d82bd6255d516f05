/*
 * Carries one player's achievement event with its key and occurrence time.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.player.KnownPlayer

data class AchievementHighlight(
    val eventId: String,
    val key: String,
    val occurredAtEpochMillis: Long,
    val player: KnownPlayer,
)
