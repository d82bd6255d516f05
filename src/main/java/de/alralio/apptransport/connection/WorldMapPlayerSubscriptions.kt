/*
 * Keeps one world-map player watch per connection and pushes only the players that changed since
 * the last push. start installs or keeps a watch and returns a full snapshot, then calls wake;
 * sample later diffs every watch against fresh positions. Watches change only through
 * compare-and-set map calls, so a start, stop or release that runs during a sample wins over the
 * sample's stale copy.
 */
package de.alralio.apptransport.connection

import de.alralio.application.server.WorldMapPlayer
import de.alralio.domain.player.UserId
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.WorldMapPlayerPayload
import de.alralio.protocol.server.WorldMapPlayersPayload
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class WorldMapPlayerSubscriptions(
    private val viewer: (String) -> UserId?,
    private val send: suspend (String, ServerEnvelope) -> Boolean,
    private val wake: () -> Unit
) {
    /**
     * players holds the state last sent to this connection, keyed by player id; revision grows by
     * one for each sample that sends to this watch.
     */
    private data class Watch(
        val viewer: UserId,
        val world: String,
        val id: String,
        val players: Map<UUID, WorldMapPlayer>,
        val revision: Long = 0L
    )

    private val watches = ConcurrentHashMap<String, Watch>()

    val isActive: Boolean get() = watches.isNotEmpty()

    fun start(
        connection: String,
        user: UserId,
        world: String,
        id: String,
        players: List<WorldMapPlayer>
    ): WorldMapPlayersPayload {
        val watch =
            watches.compute(connection) { _, previous ->
                val current = viewer(connection)
                // Returning null removes any existing watch, so when the connection's user differs
                // the reply carries active false and no players.
                if (current != user) return@compute null
                // A matching watch is kept with its revision and players, so a repeated start does
                // not reset the diff baseline and the snapshot comes from the stored players
                // rather than the given list.
                previous?.takeIf { it.viewer == user && it.world == world && it.id == id }
                    ?: Watch(user, world, id, players.associateBy(WorldMapPlayer::id))
            }
        wake()
        return WorldMapPlayersPayload(
            id,
            watch?.revision ?: 0L,
            watch != null,
            true,
            watch?.players.orEmpty().values.map(::payload),
            emptyList()
        )
    }

    fun stop(connection: String, world: String, id: String): WorldMapPlayersPayload {
        // Removes only a watch for this world and id, so a late stop for an older view leaves a
        // newer one alone; the reply is the same either way.
        watches.computeIfPresent(connection) { _, watch -> if (watch.id == id && watch.world == world) null else watch }
        return WorldMapPlayersPayload(id, 0L, true, true, emptyList(), emptyList())
    }

    fun release(connection: String) {
        watches.remove(connection)
    }

    suspend fun sample(
        positions: suspend (Set<String>) -> Map<String, List<WorldMapPlayer>>,
        permissions: suspend (Set<UserId>) -> Map<UserId, Boolean>
    ) {
        // Works on a copy so each distinct world and viewer is looked up once per call.
        val current = HashMap(watches)
        if (current.isEmpty()) return
        val world = positions(current.values.mapTo(linkedSetOf(), Watch::world))
            .mapValues { it.value.associateBy(WorldMapPlayer::id) }
        val allowed = permissions(current.values.mapTo(linkedSetOf(), Watch::viewer))
        for ((connection, previous) in current) {
            val players = world[previous.world]
            // When any check fails, the watch is removed and a final payload with active false is
            // sent.
            val permitted = players != null && allowed[previous.viewer] == true && viewer(connection) == previous.viewer
            val next = previous.copy(players = players.orEmpty(), revision = previous.revision + 1)
            // Example: stored A at x 1 and new A at x 2 plus B gives update A and B; removal is
            // the stored ids no longer present.
            val update = if (permitted) next.players.values.filter { previous.players[it.id] != it } else emptyList()
            val removal = if (permitted) previous.players.keys - next.players.keys else emptySet()
            // Nothing changed, so no revision bump and no send.
            if (permitted && update.isEmpty() && removal.isEmpty()) continue
            // Fails if start, stop or release changed the entry after the copy was taken; nothing
            // is sent then.
            val installed = if (permitted) watches.replace(connection, previous, next) else watches.remove(connection, previous)
            if (!installed) continue
            val payload = WorldMapPlayersPayload(
                previous.id,
                next.revision,
                permitted,
                false,
                update.map(::payload),
                removal.map(UUID::toString)
            )
            val envelope = ServerEnvelope(
                2,
                null,
                MessageType.WORLD_MAP_PLAYERS,
                Json.encodeToString(payload),
            )
            // Drop the watch when the update could not be delivered.
            if (!send(connection, envelope)) {
                // Conditional removal keeps a watch that start installed while the send was
                // running.
                watches.remove(connection, next)
            }
        }
    }

    private fun payload(player: WorldMapPlayer): WorldMapPlayerPayload =
        WorldMapPlayerPayload(player.id.toString(), player.x, player.z, player.yaw, player.sleeping)
}
