/*
 * Serializable pairing of a player's id with their name, both as plain strings.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class OnlinePlayerNamePayload(
    val playerId: String,
    val playerName: String
)
