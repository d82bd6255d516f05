/*
 * Serializable data carrying a player's ID string and a flag for whether that player is sleeping.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSleepStatePayload(
    val playerId: String,
    val isSleeping: Boolean
)
