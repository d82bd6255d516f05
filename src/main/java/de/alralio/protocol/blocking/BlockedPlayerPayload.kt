/*
 * Serializable record that pairs a blocked player's ID with a Long timestamp.
 */
package de.alralio.protocol.blocking

import kotlinx.serialization.Serializable

@Serializable
data class BlockedPlayerPayload(
    val playerId: String,
    val blockedAtEpochMillis: Long,
)
