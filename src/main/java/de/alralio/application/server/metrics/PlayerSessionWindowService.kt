/*
 * Builds player sessions for the half-open window [from, to) from stored presence and server
 * lifecycle events. load reads each player's latest presence before the window and the last
 * lifecycle event before it, pages through the window's events, and replays them in time order
 * against a map of open sessions. Window then derives peak concurrency and online seconds from
 * those sessions alone.
 */
package de.alralio.application.server.metrics

import de.alralio.application.server.events.ServerEventFilter
import de.alralio.application.server.events.ServerEventRepositoryInterface
import de.alralio.domain.events.PresenceEventDetails
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.events.ServerEventType.PLAYER_FIRST_JOINED
import de.alralio.domain.events.ServerEventType.PLAYER_JOINED
import de.alralio.domain.events.ServerEventType.SERVER_STARTED
import de.alralio.domain.events.ServerEventType.SERVER_STOPPED
import de.alralio.domain.player.UserId

/**
 * Loads the server events of a time window and synthesizes player sessions from them.
 *
 * A session is synthesized, never stored: a join opens one and the next leave of the same player
 * closes it. Presence seeds supply the players already online when the window opens.
 */
class PlayerSessionWindowService(private val repository: ServerEventRepositoryInterface) {

    /**
     * from and to are epoch milliseconds, and load only emits sessions where to > from.
     */
    data class Session(val playerId: UserId, val from: Long, val to: Long)

    data class Window(
        val sessions: List<Session>,
        val events: List<ServerEventRecord>,
        val previousPresence: Map<UserId, ServerEventRecord>,
    ) {
        /** Peak concurrent players over the window, and when the record was first reached. */
        fun peak(): Pair<Int, Long?> {
            // Each session adds +1 at its start and -1 at its end, keyed by timestamp, so changes
            // at the same instant net out and one session ending at 10 while another starts at 10
            // never counts as two online.
            val deltas = sortedMapOf<Long, Int>()
            sessions.forEach {
                deltas[it.from] = (deltas[it.from] ?: 0) + 1
                deltas[it.to] = (deltas[it.to] ?: 0) - 1
            }
            var online = 0
            var peak = 0
            var peakAt: Long? = null
            deltas.forEach { (at, delta) ->
                online += delta
                // The strict comparison keeps the earliest time the maximum was reached. For
                // sessions 0–10 and 5–15 the result is 2 to 5, and with no sessions it is 0 to
                // null.
                if (online > peak) {
                    peak = online
                    peakAt = at
                }
            }
            return peak to peakAt
        }

        /** Synthesized online seconds per player. */
        fun onlineSeconds(): Map<UserId, Long> = sessions.groupBy { it.playerId }
            .mapValues { (_, sessions) -> sessions.sumOf { it.to - it.from } / 1000 }
    }

    suspend fun load(from: Long, to: Long): Window {
        require(to >= from)
        // Each player keeps one latest record, and a record without playerId fails here.
        val previous = repository.latestPresenceBefore(from)
            .associateBy { requireNotNull(it.playerId) }

        // Seeds older than the lifecycle event the repository returns first are discarded.
        val lastStopAtLoad = repository.list(
            ServerEventFilter(
                types = setOf(SERVER_STOPPED, SERVER_STARTED),
                toEpochMillis = from - 1,
                limit = 1,
            ),
        ).firstOrNull()?.occurredAtEpochMillis

        // A zero-span window still returns the presence answer below.
        var events = mutableListOf<ServerEventRecord>()
        // The cursor holds the last row's timestamp and id, so each page resumes after it. to - 1
        // keeps to itself out of the window.
        var cursor: Pair<Long, String>? = null
        while (from < to) {
            val page = repository.list(
                ServerEventFilter(
                    types = PresenceEventDetails.boundaryTypes +
                        setOf(ServerEventType.SERVER_STOPPED, ServerEventType.SERVER_STARTED),
                    fromEpochMillis = from,
                    toEpochMillis = to - 1,
                    afterOccurredAtEpochMillis = cursor?.first,
                    afterId = cursor?.second,
                    limit = 100,
                ),
            )
            events.addAll(page)
            // A page shorter than 100 means the filter is exhausted.
            if (page.size < 100) break
            cursor = page.last().let { it.occurredAtEpochMillis to it.id }
        }

        // Only players whose latest earlier record is a join start online, and they open at from
        // rather than at their join time.
        val open = previous.values
            .filter { it.type in JOIN_TYPES }
            // A seeded join older than the last lifecycle marker describes a server that is gone.
            .filter { lastStopAtLoad == null || it.occurredAtEpochMillis >= lastStopAtLoad }
            .associate { requireNotNull(it.playerId) to from }
            .toMutableMap()
        val sessions = mutableListOf<Session>()
        fun close(playerId: UserId, at: Long) {
            // A leave for a player with no open session is ignored.
            val opened = open.remove(playerId) ?: return
            // Zero-length sessions are dropped, such as a seed closed at from or a join and leave
            // in the same millisecond.
            if (at > opened) {
                sessions += Session(playerId, opened, at)
            }
        }
        // On a timestamp tie a leave or lifecycle event sorts before a join.
        val ordered = events.sortedWith(
            compareBy<ServerEventRecord> { it.occurredAtEpochMillis }
                .thenBy { if (it.type in JOIN_TYPES) 1 else 0 }
                .thenBy { it.id },
        )
        ordered.forEach { event ->
            if (event.type == SERVER_STOPPED || event.type == SERVER_STARTED) {
                // A hard-stopped server leaves players in presence with no leave event; their
                // session ends where the record of being online ended.
                open.keys.toList().forEach { close(it, event.occurredAtEpochMillis) }
                return@forEach
            }
            val playerId = event.playerId ?: return@forEach
            if (event.type in JOIN_TYPES) {
                // A repeated join keeps the earlier open time.
                open.putIfAbsent(playerId, event.occurredAtEpochMillis)
            } else {
                close(playerId, event.occurredAtEpochMillis)
            }
        }
        // Players still online at the end of the window are closed at its end.
        open.keys.toList().forEach { close(it, to) }
        // previousPresence returns every seed, including those dropped by the lifecycle cutoff.
        return Window(sessions, ordered, previous)
    }

    companion object {
        val JOIN_TYPES = setOf(PLAYER_FIRST_JOINED, PLAYER_JOINED)
    }
}
