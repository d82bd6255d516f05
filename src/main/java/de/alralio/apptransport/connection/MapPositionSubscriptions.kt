/*
 * Keeps at most one player map-position watch per connection and pushes PLAYER_MAP_POSITION
 * envelopes when a sampled position moves or a periodic permission check hides the player. A
 * driver loop is expected to call awaitSample, then sample and sampleWorlds; start and
 * playerChanged wake that loop through a conflated channel. Watches are immutable and swapped by
 * compare-and-set replace or remove. A start, stop or release that races with sampling therefore
 * wins over the sampled copy.
 */
package de.alralio.apptransport.connection

import de.alralio.application.server.PlayerMapPosition
import de.alralio.application.server.WorldMapPlayer
import de.alralio.domain.player.UserId
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.PlayerMapPointPayload
import de.alralio.protocol.server.PlayerMapPositionPayload
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class MapPositionSubscriptions(
    private val viewer: (String) -> UserId?,
    private val send: suspend (String, ServerEnvelope) -> Boolean,
) {
    /**
     * revision grows by one each time sampling rewrites the watch, and permissionCheckedAt holds
     * System.nanoTime of the last permission check.
     */
    private data class Watch(
        val viewer: UserId,
        val player: UUID,
        val id: String,
        val position: PlayerMapPosition?,
        val revision: Long = 0,
        val permissionCheckedAt: Long = System.nanoTime(),
    ) {
        /**
         * When not allowed, the payload carries allowed=false and a null position, so the viewer
         * learns only that the player is hidden.
         */
        fun payload(allowed: Boolean = true): PlayerMapPositionPayload =
            PlayerMapPositionPayload(
                playerId = player.toString(),
                subscriptionId = id,
                revision = revision,
                allowed = allowed,
                position = position.takeIf { allowed }?.let {
                    PlayerMapPointPayload(
                        worldName = it.worldName,
                        x = it.x,
                        z = it.z,
                        observedAtEpochMillis = it.observedAtEpochMillis,
                        blockY = it.blockY,
                    )
                },
            )
    }

    private val watches = ConcurrentHashMap<String, Watch>()
    val worldPlayers = WorldMapPlayerSubscriptions(viewer, send) { wake.trySend(Unit) }

    // A fresh marker per change, so a change recorded while sampling survives the cleanup.
    private val changedPlayers = ConcurrentHashMap<UUID, Any>()
    /**
     * CONFLATED keeps at most one pending wake-up, so trySend never fails for lack of capacity and
     * bursts of changes collapse into one sample.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Waits 400 ms while world subscriptions are active or any watch has a known position. With no
     * watches it waits only for a wake. If every watch has a null position it waits 5 s, which is
     * enough for permission rechecks. Any wake ends the wait early.
     */
    suspend fun awaitSample() {
        val interval =
            if (worldPlayers.isActive) SAMPLE_INTERVAL_MILLIS
            else if (watches.isEmpty()) return wake.receive()
            else if (watches.values.any { it.position != null }) SAMPLE_INTERVAL_MILLIS
            else PERMISSION_CHECK_INTERVAL_MILLIS
        withTimeoutOrNull(interval) { wake.receive() }
    }

    fun playerChanged(player: UUID) {
        if (worldPlayers.isActive) wake.trySend(Unit)
        // Changes are recorded only for players someone watches, but world subscriptions still get
        // a wake-up.
        if (watches.values.none { it.player == player }) return
        changedPlayers[player] = Any()
        wake.trySend(Unit)
    }

    fun start(
        connection: String,
        viewerId: UserId,
        player: UUID,
        id: String,
        position: PlayerMapPosition?,
    ): PlayerMapPositionPayload {
        val next = Watch(viewerId, player, id, position)
        // compute runs atomically for this key. Returning null drops any existing watch when the
        // connection's viewer no longer matches, and restarting an identical watch keeps its
        // revision and position.
        val installed = watches.compute(connection) { _, current ->
            if (viewer(connection) != viewerId) return@compute null
            if (current?.viewer == viewerId && current.player == player && current.id == id) current
            else next
        }
        // The identity check means only a newly installed watch forces a prompt sample.
        if (installed === next) playerChanged(player)
        return (installed ?: next).payload()
    }

    fun stop(connection: String, player: UUID, id: String): PlayerMapPositionPayload {
        watches.computeIfPresent(connection) { _, current ->
            if (current.id == id && current.player == player) null else current
        }
        // Stop always answers with revision 0, allowed and no position, whether or not a watch was
        // removed.
        return PlayerMapPositionPayload(player.toString(), id, 0, true)
    }

    fun release(connection: String) {
        watches.remove(connection)
        worldPlayers.release(connection)
    }

    suspend fun sampleWorlds(
        positions: suspend (Set<String>) -> Map<String, List<WorldMapPlayer>>,
        permissions: suspend (Set<UserId>) -> Map<UserId, Boolean>,
    ) {
        worldPlayers.sample(positions, permissions)
    }

    suspend fun sample(
        positions: suspend (Set<UUID>) -> Map<UUID, PlayerMapPosition>,
        permissions: suspend (Set<UserId>) -> Map<UserId, Boolean>,
    ) {
        // Snapshot copies keep concurrent changes out of this pass.
        val changed = HashMap(changedPlayers)
        val current = HashMap(watches)
        // Only players with a known position or a pending change are queried, so a never-located
        // player costs no lookup.
        val activePlayers = current.values
            .filter { it.position != null || changed.containsKey(it.player) }
            .map { it.player }
            .toSet()
        val sampledPositions = if (activePlayers.isEmpty()) emptyMap() else positions(activePlayers)
        val now = System.nanoTime()

        fun positionFor(watch: Watch) =
            if (watch.player in activePlayers) sampledPositions[watch.player] else watch.position

        // A watch checked at time t becomes a candidate at t+5 s even if unmoved, so revoked
        // permission is noticed.
        val candidates = current.filter { (_, watch) ->
            hasChanged(watch.position, positionFor(watch)) ||
                now - watch.permissionCheckedAt >= 5_000_000_000L
        }
        val allowed = if (candidates.isEmpty()) emptyMap() else permissions(
            candidates.values.mapTo(linkedSetOf()) { it.viewer },
        )
        // The two-argument remove keeps a marker stored by playerChanged during this pass, which
        // leaves that change for the next sample.
        changed.forEach { (player, marker) -> changedPlayers.remove(player, marker) }

        candidates.forEach { (connection, watch) ->
            val position = positionFor(watch)
            val hasChanged = hasChanged(watch.position, position)
            val isAllowed = allowed[watch.viewer] == true && viewer(connection) == watch.viewer
            val updated = watch.copy(
                position = position,
                revision = watch.revision + 1,
                permissionCheckedAt = now,
            )
            // The equals-based replace or remove succeeds only if the watch is unchanged since the
            // snapshot, so a denied viewer's watch is dropped just once.
            val installed = if (isAllowed) watches.replace(connection, watch, updated)
            else watches.remove(connection, watch)
            // Allowed but unmoved watches only refresh their check time and send nothing.
            if (!installed || (!hasChanged && isAllowed)) return@forEach
            val envelope = ServerEnvelope(
                2,
                null,
                MessageType.PLAYER_MAP_POSITION,
                Json.encodeToString(updated.payload(isAllowed)),
            )
            // If the send fails, the watch is dropped unless something has replaced it meanwhile.
            if (!send(connection, envelope)) watches.remove(connection, updated)
        }
    }

    /**
     * observedAtEpochMillis is ignored, so a new timestamp at the same block sends nothing.
     */
    private fun hasChanged(previous: PlayerMapPosition?, next: PlayerMapPosition?): Boolean =
        previous?.worldName != next?.worldName ||
            previous?.x != next?.x ||
            previous?.z != next?.z ||
            previous?.blockY != next?.blockY

    private companion object {
        const val SAMPLE_INTERVAL_MILLIS = 400L
        const val PERMISSION_CHECK_INTERVAL_MILLIS = 5_000L
    }
}
