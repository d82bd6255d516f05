/*
 * Serializable message that turns player watching for one world's map on or off, per subscription.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WatchWorldMapPlayersPayload(
    val world: String,
    val subscriptionId: String,
    val watching: Boolean
)
