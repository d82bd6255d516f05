/*
 * Holds the criteria for selecting server events in an immutable data class, so callers can build
 * variants with copy.
 */
package de.alralio.application.server.events

import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.UserId

/**
 * Every field has a default, so a call with no arguments sets no type, player, text, world or time
 * criteria and only a limit of 50.
 */
data class ServerEventFilter(
    val types: Set<ServerEventType> = emptySet(),
    val playerId: UserId? = null,
    val playerIds: Set<UserId> = emptySet(),
    val query: String? = null,
    val worldName: String? = null,
    val fromEpochMillis: Long? = null,
    val toEpochMillis: Long? = null,
    val afterOccurredAtEpochMillis: Long? = null,
    val afterId: String? = null,
    val limit: Int = 50,
    val viewerUserId: UserId? = null,
)
