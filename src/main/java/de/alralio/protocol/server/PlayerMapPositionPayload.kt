/*
 * Serializable player position entry tied to a subscription; position may be absent from decoded
 * input and then defaults to null.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class PlayerMapPositionPayload(
    val playerId: String,
    val subscriptionId: String,
    val revision: Long,
    val allowed: Boolean,
    val position: PlayerMapPointPayload? = null,
)
