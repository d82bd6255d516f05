/*
 * Serializable damage payload carrying only a player's string ID.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class PlayerDamagePayload(
    val playerId: String,
)
