/*
 * Adapts the Bukkit server to the player location map interface. Map reads run on the replies
 * dispatcher, and online positions are gathered on the server thread in one batch, which the
 * single-player lookup reuses. A reflected chunk loader, when present, checks saved chunks
 * asynchronously.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.PlayerLocationMap
import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.PlayerMapPosition
import de.alralio.application.server.ProfileMapKnownTiles
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import org.bukkit.Chunk
import org.bukkit.World
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.CompletableFuture

class BukkitPlayerLocationMap(
    private val bridge: BukkitGamePlatformBridge,
    private val replies: CoroutineDispatcher,
    private val paperChunkLoader: Method?
) : PlayerLocationMapInterface {

    // Loads a saved chunk through the reflected async loader, without generating new terrain;
    // completes with whether the chunk exists. Returns null when no such loader is available.
    private fun loadSavedChunk(
        world: World,
        x: Int,
        z: Int
    ): CompletableFuture<Boolean>? {
        val loader = paperChunkLoader ?: return null
        // The world is the receiver and x, z, false are the arguments; the result is cast
        // unchecked to a future whose null chunk maps to false.
        return (loader.invoke(
            world,
            x,
            z,
            false
        ) as CompletableFuture<Chunk?>).thenApply { chunk -> chunk != null }
    }

    override suspend fun read(
        playerId: UUID,
        known: ProfileMapKnownTiles?
    ): PlayerLocationMap? = withContext(replies) { render(playerId, known) }

    /**
     * Yields null when the player is offline or lacks a location or world.
     */
    override suspend fun onlinePosition(playerId: UUID): PlayerMapPosition? =
        onlinePositions(setOf(playerId))[playerId]

    override suspend fun onlinePositions(playerIds: Set<UUID>): Map<UUID, PlayerMapPosition> = bridge.onServerThread {
        // Taken once before the loop, so every position in a batch shares the same observedAt.
        val observedAt = System.currentTimeMillis()
        playerIds.mapNotNull { playerId ->
            val player = Bukkit.getPlayer(playerId) ?: return@mapNotNull null
            val location = player.location ?: return@mapNotNull null
            val world = location.world ?: return@mapNotNull null
            playerId to PlayerMapPosition(
                world.name,
                location.x,
                location.z,
                observedAt,
                // The height is only reported in the nether
                if (world.environment == World.Environment.NETHER) location.blockY else null
            )
        }.toMap()
    }

}
