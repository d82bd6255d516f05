/*
 * Serializable snapshot of online and maximum player counts plus online favorites, stamped with an
 * epoch-millisecond observation time.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class OnlinePlayersWidgetPayload(
    val onlinePlayerCount: Int,
    val maxPlayerCount: Int,
    val favoritesTotal: Int,
    val favoritesOnline: List<OnlinePlayersWidgetFavoritePayload>,
    val observedAtEpochMillis: Long,
)
