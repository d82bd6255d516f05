/*
 * Captures player activity from Bukkit and turns it into buffered server event records and
 * known-player directory updates. Everything that needs the calling thread runs before the
 * coroutine starts: the timestamp, session bookkeeping, the world name and detail merging. The
 * launched coroutine reads the player profile and locale through the bridge's server-thread hop,
 * writes the directory, then hands the record to the buffered capture. Bridge, directory and
 * diagnostics are fetched from providers on each call, so a missing one drops or narrows the work
 * instead of failing.
 */
package de.alralio.platform.bukkit.event

import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.domain.events.PresenceEventDetails
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.KnownPlayer
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.entity.Player

internal class BukkitPlayerEventCapture(
    private val scope: CoroutineScope,
    private val bridgeProvider: () -> BukkitGamePlatformBridge?,
    private val directoryProvider: () -> KnownPlayerDirectoryInterface?,
    private val events: BufferedServerEventCapture,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    fun record(
        type: ServerEventType,
        player: Player,
        worldName: String?,
        details: Map<String, String>,
    ) {
        // With no bridge or diagnostics logger, the event is dropped without any trace.
        val bridge = bridgeProvider() ?: return
        val diagnostics = diagnosticsProvider() ?: return
        // Taken once before launching, so the record, the directory's lastSeenAt and the session
        // duration all share the same instant.
        val occurredAt = System.currentTimeMillis()
        // Session state is updated synchronously, so a join followed quickly by a leave still
        // finds its start time, whatever order the coroutines run in.
        val sessionDetails = when (type) {
            ServerEventType.PLAYER_FIRST_JOINED, ServerEventType.PLAYER_JOINED -> {
                bridge.recordSessionStart(player.uniqueId, occurredAt)
                emptyMap()
            }

            // Clearing removes the stored start, and PresenceEventDetails.left builds the leave
            // details from it and occurredAt.
            ServerEventType.PLAYER_LEFT -> PresenceEventDetails.left(bridge.clearSessionStart(player.uniqueId), occurredAt)
            else -> emptyMap()
        }
        // Resolved here on the calling thread; the coroutine only uses the captured string.
        val effectiveWorldName = worldName ?: player.world.name
        // Map plus gives the right side precedence, so a session key overrides the same key from
        // the caller's details.
        val mergedDetails = details + sessionDetails
        scope.launch {
            try {
                // Profile reads are marshalled onto the server thread because the coroutine may
                // run elsewhere.
                val profile = bridge.onServerThread { bridge.snapshot(player) }
                if (type == ServerEventType.PLAYER_FIRST_JOINED || type == ServerEventType.PLAYER_JOINED || type == ServerEventType.PLAYER_LEFT) {
                    // Without a directory the event is still recorded, only the player upsert is skipped.
                    val directory = directoryProvider()
                    if (directory != null) {
                        val currentLocale = bridge.onServerThread { player.locale }
                        // Only the PLAYER_LEFT event writes the player as offline; both join types
                        // write online true.
                        directory.upsert(
                            KnownPlayer(
                                id = profile.id,
                                username = profile.username,
                                lastSeenAtEpochMillis = occurredAt,
                                online = type != ServerEventType.PLAYER_LEFT,
                                minecraftLocale = currentLocale,
                                skinIdentifier = profile.skinIdentifier,
                                skinModel = profile.skinModel,
                            ),
                        )
                    }
                }
                events.record(
                    ServerEventRecord(
                        id = UUID.randomUUID().toString(),
                        type = type,
                        occurredAtEpochMillis = occurredAt,
                        playerId = profile.id,
                        playerName = profile.username,
                        worldName = effectiveWorldName,
                        details = mergedDetails,
                    ),
                )
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the general
                // Exception handler below.
                throw error
            } catch (error: Exception) {
                // A failure anywhere in the coroutine loses the event; only this diagnostic
                // remains, tagged with the event type and player id.
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PLATFORM,
                        name = "platform_event_capture_failed",
                        fields = mapOf("eventType" to type.name, "playerId" to player.uniqueId.toString()),
                        throwable = error,
                    ),
                )
            }
        }
    }

    /**
     * Refreshes the player's directory entry with the current locale without emitting a server
     * event.
     */
    fun recordLocale(player: Player) {
        val bridge = bridgeProvider() ?: return
        val diagnostics = diagnosticsProvider() ?: return
        scope.launch {
            try {
                val profile = bridge.onServerThread { bridge.snapshot(player) }
                val locale: String = bridge.onServerThread { player.locale }
                // The directory is checked only after both server-thread reads; if it is absent,
                // the coroutine ends without writing anything.
                val directory = directoryProvider() ?: return@launch
                // Unlike record, online comes from the profile snapshot, and lastSeenAt is the
                // time the coroutine runs.
                directory.upsert(
                    KnownPlayer(
                        id = profile.id,
                        username = profile.username,
                        lastSeenAtEpochMillis = System.currentTimeMillis(),
                        online = profile.online,
                        minecraftLocale = locale,
                        skinIdentifier = profile.skinIdentifier,
                        skinModel = profile.skinModel,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PLATFORM,
                        name = "player_locale_mirror_failed",
                        fields = mapOf("playerId" to player.uniqueId.toString()),
                        throwable = error,
                    ),
                )
            }
        }
    }
}
