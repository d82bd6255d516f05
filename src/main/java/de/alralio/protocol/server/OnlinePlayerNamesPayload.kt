/*
 * Wraps a list of player-name entries in one kotlinx-serializable object, so the list serializes
 * under a single players field.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class OnlinePlayerNamesPayload(
    val players: List<OnlinePlayerNamePayload>,
)
