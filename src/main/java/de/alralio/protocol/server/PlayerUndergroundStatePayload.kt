/*
 * Serializable data carrying a player's ID string and a flag for whether that player is
 * underground.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class PlayerUndergroundStatePayload(
    val playerId: String,
    val isUnderground: Boolean
)
