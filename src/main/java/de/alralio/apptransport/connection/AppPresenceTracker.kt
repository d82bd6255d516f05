/*
 * Keeps at most one presence watch per connection id and pushes app-online snapshots to watchers
 * whenever connections of their watched users change. A caller's connection change runs under the
 * same lock that guards the watcher map and the shared revision, and publishing happens inside
 * that lock too.
 */
package de.alralio.apptransport.connection

import de.alralio.domain.player.UserId
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.presence.AppPresencePayload
import de.alralio.protocol.presence.WatchAppPresencePayload
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppPresenceTracker(
    private val isAppOnline: (String) -> Boolean,
    private val publish: (connectionId: String, envelope: ServerEnvelope) -> Unit
) {
    private val lock = Any()
    private val watchers = mutableMapOf<String, WatchAppPresencePayload>()
    /**
     * Raised once per connectionsChanged call with affected users; every snapshot, including one
     * returned by watch, carries the current value.
     */
    private var revision = 0L

    fun connectionsChanged(
        affectedUserIds: Set<UserId>,
        change: () -> Unit
    ) {
        synchronized(lock) {
            change()
            // The change still runs on an empty set, but no revision bump or publish follows.
            if (affectedUserIds.isEmpty()) return
            revision += 1L
            val affected = affectedUserIds.map(UserId::value).toSet()
            // For example, a watcher of users a and b is sent a snapshot when b is affected; a
            // watcher of only c is not.
            watchers.filterValues { watch ->
                watch.userIds.any(affected::contains)
            }.forEach { (connectionId, watch) ->
                publish(
                    connectionId,
                    ServerEnvelope(
                        2,
                        null,
                        MessageType.APP_PRESENCE,
                        Json.encodeToString(snapshot(watch))
                    )
                )
            }
        }
    }

    fun watch(connectionId: String, request: WatchAppPresencePayload): AppPresencePayload =
        synchronized(lock) {
            require(
                request.subscriptionId.isNotBlank() &&
                    request.subscriptionId.length <= MAX_ID_LENGTH
            )
            require(request.userIds.isNotEmpty() && request.userIds.size <= MAX_WATCHED_USERS)
            require(request.userIds.all { it.isNotBlank() && it.length <= MAX_ID_LENGTH })
            // A watching request replaces any earlier watch, while a stop only removes the stored
            // watch whose subscription id matches, so an outdated stop leaves a newer watch in
            // place.
            if (request.watching) {
                watchers[connectionId] = request
            } else if (watchers[connectionId]?.subscriptionId == request.subscriptionId) {
                watchers.remove(connectionId)
            }
            snapshot(request)
        }

    fun release(connectionId: String): WatchAppPresencePayload? = synchronized(lock) {
        watchers.remove(connectionId)
    }

    private fun snapshot(watch: WatchAppPresencePayload): AppPresencePayload =
        AppPresencePayload(
            subscriptionId = watch.subscriptionId,
            revision = revision,
            appOnlineByUserId = watch.userIds.toSet().associateWith(isAppOnline)
        )

    private companion object {
        const val MAX_WATCHED_USERS = 64
        const val MAX_ID_LENGTH = 64
    }
}
