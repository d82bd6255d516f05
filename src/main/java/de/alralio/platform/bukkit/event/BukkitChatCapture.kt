/*
 * Forwards a player's chat message to the chat service and then records it as a player-chat server
 * event, all in a coroutine launched on the given scope. Player details are read through the
 * bridge on the server thread. Any failure other than cancellation is written to diagnostics
 * instead of being thrown.
 */
package de.alralio.platform.bukkit.event

import de.alralio.application.chat.ChatApplicationService
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.entity.Player
import java.util.UUID
import java.util.concurrent.CancellationException

class BukkitChatCapture(
    private val scope: CoroutineScope,
    private val bridgeProvider: () -> BukkitGamePlatformBridge?,
    private val chatProvider: () -> ChatApplicationService?,
    private val events: BufferedServerEventCapture,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    fun record(player: Player, text: String) {
        // If any provider yields null, the message is neither forwarded nor recorded, and no
        // diagnostic is written.
        val bridge = bridgeProvider() ?: return
        val chat = chatProvider() ?: return
        val diagnostics = diagnosticsProvider() ?: return
        // Taken before launching, so the chat message and the event carry the time the message
        // arrived, not the time the coroutine runs.
        val createdAt = System.currentTimeMillis()
        scope.launch {
            try {
                // The snapshot is taken on the server thread because it reads live player state.
                val sender = bridge.onServerThread { bridge.snapshot(player) }
                val requestId = UUID.randomUUID().toString()
                chat.receiveFromPlatform(
                    sender = sender,
                    text = text,
                    nowEpochMillis = createdAt,
                    messageId = requestId,
                )

                // Reached only when receiveFromPlatform returns without throwing, so a failed
                // forward also skips the event.
                events.record(
                    ServerEventRecord(
                        id = UUID.randomUUID().toString(),
                        type = ServerEventType.PLAYER_CHAT,
                        occurredAtEpochMillis = createdAt,
                        playerId = sender.id,
                        playerName = sender.username,
                        worldName = bridge.onServerThread { player.world.name },
                        details = mapOf("message" to text),
                    ),
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The diagnostic carries the sender's UUID and the exception class name, but not
                // the message text.
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PLATFORM,
                        name = "minecraft_chat_forward_failed",
                        fields = mapOf(
                            "senderUserId" to player.uniqueId.toString(),
                            "errorType" to exception::class.simpleName.orEmpty(),
                        ),
                        throwable = exception,
                    ),
                )
            }
        }
    }
}
