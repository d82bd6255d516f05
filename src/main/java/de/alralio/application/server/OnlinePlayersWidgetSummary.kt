/*
 * Holds the counts, online favorites and health observation time shown by the widget.
 */
package de.alralio.application.server

import de.alralio.domain.player.PlayerSnapshot

data class OnlinePlayersWidgetSummary(
    val onlinePlayerCount: Int,
    val maxPlayerCount: Int,
    val favoritesTotal: Int,
    val favoritesOnline: List<PlayerSnapshot>,
    val observedAtEpochMillis: Long,
)
