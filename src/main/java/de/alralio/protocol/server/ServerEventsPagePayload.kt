/*
 * Serializable page of server events with a required hasMore flag; nextCursor may be omitted and
 * then defaults to null.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerEventsPagePayload(
    val events: List<ServerEventPayload>,
    val nextCursor: String? = null,
    val hasMore: Boolean
)
