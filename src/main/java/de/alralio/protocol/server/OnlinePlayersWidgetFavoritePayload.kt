/*
 * Carries one player's id and name as two strings in a kotlinx-serializable message.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class OnlinePlayersWidgetFavoritePayload(
    val playerId: String,
    val playerName: String,
)
