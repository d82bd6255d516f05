/*
 * Serializable message pairing a player id with a subscription id; watching defaults to true when
 * omitted.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WatchPlayerMapPositionPayload(
    val playerId: String,
    val subscriptionId: String,
    val watching: Boolean = true,
)
