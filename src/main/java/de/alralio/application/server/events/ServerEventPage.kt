/*
 * One page of event records, plus the cursor and flag for continuing.
 */
package de.alralio.application.server.events

import de.alralio.domain.events.ServerEventRecord

data class ServerEventPage(
    val events: List<ServerEventRecord>,
    val nextCursor: String?,
    val hasMore: Boolean
)
