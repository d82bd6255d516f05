/*
 * Serializable message that pairs a player ID with a true or false blocked state.
 */
package de.alralio.protocol.blocking

import kotlinx.serialization.Serializable

@Serializable
data class SetPlayerBlockedPayload(
    val playerId: String,
    val blocked: Boolean,
)
