/*
 * Serializable wrapper for a list of blocked-player records; if the players field is missing, it
 * decodes as an empty list.
 */
package de.alralio.protocol.blocking

import kotlinx.serialization.Serializable

@Serializable
data class BlockedPlayersPayload(
    val players: List<BlockedPlayerPayload> = emptyList(),
)
