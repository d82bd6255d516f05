/*
 * Exposes the bridge to the application layer by implementing its chat, presence, private-message
 * and known-player interfaces. Every call goes through onPlatform, which hands the bridge work to
 * onServerThread. It logs any ordinary failure as a PLATFORM error tagged with the operation name
 * and then rethrows it. Only the private chat echo swallows that rethrown failure.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.chat.GlobalChatInterface
import de.alralio.application.players.KnownPlayerSourceInterface
import de.alralio.application.privatemessaging.PrivateChatDeliveryResult
import de.alralio.application.privatemessaging.PrivateChatInterface
import de.alralio.application.server.PlayerPresenceInterface
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.PlayerName
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.util.concurrent.CancellationException

class BukkitPlatformAdapter(
    private val bridge: BukkitBridgeInterface,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
) : GlobalChatInterface, PlayerPresenceInterface, PrivateChatInterface, KnownPlayerSourceInterface {
    override suspend fun onlinePlayers(): List<PlayerSnapshot> = onPlatform("online_players") { bridge.onlinePlayers() }

    override suspend fun onlinePlayerNames(): List<PlayerName> = onPlatform("online_player_names") {
        bridge.onlinePlayerNames()
    }

    override suspend fun knownPlayers(): List<KnownPlayer> = onPlatform("known_players") { bridge.knownPlayers() }

    override suspend fun broadcastChat(senderName: String, message: String) {
        onPlatform("broadcast_chat") { bridge.broadcastChat(senderName, message) }
    }

    override suspend fun echoSentPrivateChat(senderUserId: UserId, recipientName: String, message: String) {
        try {
            onPlatform("private_chat_echo") {
                bridge.echoSentPrivateChat(senderUserId, recipientName, message)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (ignored: Exception) {
            // The echo is best effort; onPlatform has already recorded the failure.
        }
    }

    override suspend fun sendPrivateChatToUser(
        senderName: String,
        recipientUserId: UserId,
        message: String,
    ): PrivateChatDeliveryResult = onPlatform("private_chat") {
        bridge.sendPrivateChatToUser(senderName, recipientUserId, message)
    }

    /**
     * The operation string only labels the diagnostic event. The action's value or exception
     * passes through unchanged from the bridge.
     */
    private suspend fun <T> onPlatform(operation: String, action: () -> T): T = try {
        bridge.onServerThread(action)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.ERROR,
                category = DiagnosticCategory.PLATFORM,
                name = "platform_operation_failed",
                fields = mapOf("operation" to operation),
                throwable = cause,
            ),
        )
        // Rethrowing keeps the original exception for callers. Because the failure is logged here,
        // each failing operation is recorded once, whichever caller later handles it.
        throw cause
    }
}
