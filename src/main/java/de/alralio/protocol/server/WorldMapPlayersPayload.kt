/*
 * Serializable server message carrying world map players and removed entries for one subscription
 * at a given revision.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapPlayersPayload(
    val subscriptionId: String,
    val revision: Long,
    val allowed: Boolean,
    val snapshot: Boolean,
    val players: List<WorldMapPlayerPayload>,
    val removed: List<String>,
)
