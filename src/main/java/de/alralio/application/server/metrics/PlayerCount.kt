/*
 * Pairs a known player with an integer count.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.player.KnownPlayer

data class PlayerCount(
    val player: KnownPlayer,
    val count: Int,
)
