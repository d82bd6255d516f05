/*
 * Wraps a list of online player entries in one kotlinx-serializable message body.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class OnlinePlayersPayload(
    val players: List<OnlinePlayerPayload>,
)
