/*
 * Serializable request keyed by player id, with optional known tiles that default to null.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class GetPlayerLocationMapPayload(val playerId: String, val known: ProfileMapKnownTilesPayload? = null)
