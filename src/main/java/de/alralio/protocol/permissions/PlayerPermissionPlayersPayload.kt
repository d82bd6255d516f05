/*
 * One serializable page of player entries, where nextCursor is nullable and hasMore flags further
 * pages.
 */
package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

@Serializable
data class PlayerPermissionPlayersPayload(
    val players: List<PlayerPermissionPlayerPayload>,
    val nextCursor: String?,
    val hasMore: Boolean
)
