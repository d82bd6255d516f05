/*
 * Turns a viewer's latest stored boundary event (join, first join, leave or kick) into a
 * since-last-login window: resolve fetches one record and returns null if there is none, if it is
 * a join, or if it is too recent.
 */
package de.alralio.application.server.metrics

import de.alralio.application.server.events.ServerEventFilter
import de.alralio.application.server.events.ServerEventRepositoryInterface
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.UserId

class SinceLastLoginWindowResolver(
    private val serverEventRepository: ServerEventRepositoryInterface,
) {
    suspend fun resolve(
        viewerId: UserId,
        nowEpochMillis: Long,
    ): LoginDeltaWindow? {
        // The filter passes the viewer, the four boundary types, nowEpochMillis as the upper bound and a
        // limit of one, so only the first returned record is examined.
        val records =
            serverEventRepository.list(
                ServerEventFilter(
                    types = BOUNDARY_TYPES,
                    playerId = viewerId,
                    toEpochMillis = nowEpochMillis,
                    limit = 1,
                ),
            )
        val lastBoundary: ServerEventRecord = records.firstOrNull() ?: return null
        // A window only opens when the viewer's last boundary event was a leave or kick.
        if (lastBoundary.type == ServerEventType.PLAYER_JOINED || lastBoundary.type == ServerEventType.PLAYER_FIRST_JOINED) return null
        val sinceLogoutMillis = nowEpochMillis - lastBoundary.occurredAtEpochMillis
        // MIN_QUIET_PERIOD_MILLIS is 300,000 ms, so a leave 200,000 ms before now gives null,
        // while a leave 400,000 ms before gives a window from the leave to now.
        if (sinceLogoutMillis < MIN_QUIET_PERIOD_MILLIS) return null
        return LoginDeltaWindow(
            fromEpochMillis = lastBoundary.occurredAtEpochMillis,
            toEpochMillis = nowEpochMillis,
        )
    }

    companion object {
        const val MIN_QUIET_PERIOD_MILLIS = 5L * 60_000L
        private val BOUNDARY_TYPES =
            setOf(
                ServerEventType.PLAYER_FIRST_JOINED,
                ServerEventType.PLAYER_JOINED,
                ServerEventType.PLAYER_LEFT,
                ServerEventType.PLAYER_KICKED,
            )
    }
}
