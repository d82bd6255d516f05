package de.alralio.protocol.favorites

import kotlinx.serialization.Serializable

/**
 * Add or remove one player from the favorites list.
 */
@Serializable
data class SetFavoritePlayerPayload(
    val playerId: String,
    val isFavorite: Boolean,
)
