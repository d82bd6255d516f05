package de.alralio.protocol.favorites

import kotlinx.serialization.Serializable

/**
 * A list of player IDs marked as favorites.
 */
@Serializable
data class FavoritePlayersPayload(
    val playerIds: List<String> = emptyList(),
)
