/*
 * Serializable request carrying only the string player id it asks about.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class GetPlayerProfileStatsPayload(val playerId: String)
