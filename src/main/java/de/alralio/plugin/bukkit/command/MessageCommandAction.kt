/*
 * Sends a player's private message without blocking the calling thread and reports the outcome
 * back to that player. execute reads the runtime components and diagnostics from their providers,
 * takes a snapshot of the sender, then launches a coroutine in the given scope that calls the
 * private message send service. Every reply to the player goes through sendOnMainThread.
 * Rejections become localized messages chosen by error code. Any other exception is recorded as a
 * diagnostic event and produces a generic failure message, while cancellation is passed on.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.privatemessaging.PrivateMessageErrorCode
import de.alralio.application.privatemessaging.PrivateMessageRejectedException
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

internal class MessageCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    fun execute(requester: Player, recipientUserId: String, text: String) {
        val currentComponents = componentsProvider()
        val currentDiagnostics = diagnosticsProvider()
        // If either provider returns null, the player gets the not-ready message and no send is
        // attempted.
        if (currentComponents == null || currentDiagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }
        // The snapshot is taken before launching, so the coroutine works from this captured sender
        // and its id.
        val sender = currentComponents.bridge.snapshot(requester)
        scope.launch {
            try {
                val result = currentComponents.privateMessageSendService.send(
                    sender = sender,
                    senderDeviceId = null,
                    recipientUserId = UserId(recipientUserId),
                    text = text,
                )
                sendOnMainThread {
                    // The echo uses the recipient username returned by the service and the trimmed
                    // text, not the raw recipient id or the untrimmed input.
                    currentComponents.bridge.echoSentPrivateChat(sender.id, result.recipientUsername, text.trim())
                }
            } catch (throwable: PrivateMessageRejectedException) {
                sendOnMainThread {
                    requester.sendMessage(privateMessageError(requester, throwable.code, recipientUserId))
                }
            } catch (throwable: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being caught by the
                // generic Exception branch below and logged as a failure.
                throw throwable
            } catch (throwable: Exception) {
                currentDiagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PLATFORM,
                        name = "plugin_private_message_command_failed",
                        fields = mapOf("senderUserId" to sender.id.value, "recipientUserId" to recipientUserId),
                        throwable = throwable,
                    ),
                )
                sendOnMainThread {
                    requester.sendMessage(MinecraftMessages.message(requester, "message.failed"))
                }
            }
        }
    }

    /**
     * Falls back to the raw id when it is not a valid UUID (fromString throws and runCatching
     * yields the default) or when no name is known. For example, "abc" returns "abc".
     */
    private fun recipientName(recipientUserId: String): String =
        runCatching {
            Bukkit.getOfflinePlayer(UUID.fromString(recipientUserId)).name ?: recipientUserId
        }.getOrDefault(recipientUserId)

    /**
     * Runs the action inline when already on the server's primary thread, otherwise queues it as a
     * scheduler task for the next tick.
     */
    private fun sendOnMainThread(action: () -> Unit) {
        if (plugin.server.isPrimaryThread) {
            action()
        } else {
            plugin.server.scheduler.runTask(plugin, Runnable(action))
        }
    }

    /**
     * The when covers every error code without an else branch, and only BLOCKED includes the
     * recipient's name in its message.
     */
    private fun privateMessageError(requester: CommandSender, code: PrivateMessageErrorCode, recipientUserId: String): String = when (code) {
        PrivateMessageErrorCode.BLOCKED -> MinecraftMessages.message(requester, "message.blocked", recipientName(recipientUserId))
        PrivateMessageErrorCode.ENCRYPTION_KEY_UNAVAILABLE -> MinecraftMessages.message(requester, "message.no_key")
        PrivateMessageErrorCode.RECIPIENT_UNREACHABLE -> MinecraftMessages.message(requester, "message.unreachable")
        PrivateMessageErrorCode.UNKNOWN_RECIPIENT -> MinecraftMessages.message(requester, "message.unknown_recipient")
        PrivateMessageErrorCode.TOO_LARGE -> MinecraftMessages.message(requester, "message.too_large")
    }
}
