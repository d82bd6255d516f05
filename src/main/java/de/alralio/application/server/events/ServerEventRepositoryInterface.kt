/*
 * Declares the storage contract for server events: appending an event with optional push
 * deliveries, and listing events by filter. A default method builds a per-player presence lookup
 * using only list and keyset paging.
 */
package de.alralio.application.server.events

import de.alralio.application.push.PushOutboxDelivery
import de.alralio.domain.events.PresenceEventDetails
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.player.UserId

interface ServerEventRepositoryInterface {
    suspend fun append(
        event: ServerEventRecord,
        pushDeliveries: List<PushOutboxDelivery> = emptyList(),
    )

    suspend fun list(filter: ServerEventFilter): List<ServerEventRecord>

    /** First presence boundary event per player before the given timestamp, paging until a short page. */
    suspend fun latestPresenceBefore(beforeEpochMillis: Long): List<ServerEventRecord> {
        // Insertion order follows list order, and putIfAbsent means a later page never replaces a
        // player's first stored event.
        val latest = linkedMapOf<UserId, ServerEventRecord>()
        var cursor: Pair<Long, String>? = null
        do {
            // toEpochMillis is beforeEpochMillis - 1, which makes the time bound exclusive.
            val page = list(
                ServerEventFilter(
                    PresenceEventDetails.boundaryTypes,
                    toEpochMillis = beforeEpochMillis - 1,
                    afterOccurredAtEpochMillis = cursor?.first,
                    afterId = cursor?.second,
                    limit = 100,
                ),
            )
            // Events without a playerId are skipped.
            page.forEach { event -> event.playerId?.let { player -> latest.putIfAbsent(player, event) } }
            cursor = page.lastOrNull()?.let { it.occurredAtEpochMillis to it.id }
        } while (page.size >= 100)
        return latest.values.toList()
    }
}
