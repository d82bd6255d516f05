/*
 * Carries one serializable page of linked players with a paging cursor and a flag for more
 * results.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class LinkedPlayersPagePayload(
    val players: List<LinkedPlayerPayload>,
    val nextCursor: String?,
    val hasMore: Boolean
)
