/*
 * Holds serializable filters for querying server events by type, player, text, world and time
 * window, with cursor paging.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty payload means no filters and a limit of 50.
 */
@Serializable
data class GetServerEventsPayload(
    val eventTypes: List<String> = emptyList(),
    val playerId: String? = null,
    val playerIds: Set<String> = emptySet(),
    val query: String? = null,
    val worldName: String? = null,
    val fromEpochMillis: Long? = null,
    val toEpochMillis: Long? = null,
    val cursor: String? = null,
    val limit: Int = 50,
)
