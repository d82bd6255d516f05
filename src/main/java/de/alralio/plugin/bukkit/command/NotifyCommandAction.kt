/*
 * Handles the notify command by first checking that runtime components and diagnostics are
 * available, then sending the alert through the custom alert send service inside a coroutine.
 * After a successful send it records a diagnostic event and switches to the server main thread.
 * There it shows the message in game to the recipients the service returned and confirms the send
 * to the requester. If the send fails it records an error and tells the requester on the main
 * thread. No state is kept between calls, and in-game delivery only happens after the service call
 * returns.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.notifications.outbox.CustomAlertSenderKind
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.command.BlockCommandSender
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/**
 * Versendet /notify-Hinweise über den Backend-Dienst.
 *
 * Online erreichbare Empfänger sehen die Nachricht zusätzlich direkt in Minecraft. Schlägt der
 * Versand fehl, zeigt das Plugin einen fehlgeschlagenen Versand an.
 */
class NotifyCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
    private val inGameDelivery: NotifyInGameDelivery = NotifyInGameDelivery()
) {
    fun execute(
        requester: CommandSender,
        recipientUserIds: Set<UserId>,
        text: String,
        visibleToEveryone: Boolean
    ) {
        // Both providers are read once per call, and a null from either one rejects the command
        // before anything is sent.
        val components = componentsProvider()
        val diagnostics = diagnosticsProvider()
        if (components == null || diagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            // The safe call is needed because diagnostics may be the missing one; if only
            // components is null, the rejection is still recorded as a warning.
            diagnostics?.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.WARN,
                    category = DiagnosticCategory.PLATFORM,
                    name = "plugin_custom_alert_command_rejected",
                    fields = mapOf("reason" to "not_ready", "recipientCount" to recipientUserIds.size.toString())
                )
            )
            return
        }

        // Sender name and kind are worked out on the calling thread before the coroutine starts,
        // so the launched block only captures plain values from the sender.
        val senderUsername = requester.senderUsername()
        val senderKind = requester.customAlertSenderKind()
        scope.launch {
            try {
                // The set returned by the service, not the requested recipient set, is what goes
                // to in-game delivery. The sender player id comes from the player's UUID string
                // and is null for consoles and command blocks.
                val allowedTargetPlayerUserIds = components.customAlertSendService.send(
                    senderUsername = senderUsername,
                    recipientUserIds = recipientUserIds,
                    text = text,
                    senderKind = senderKind,
                    senderUserId = (requester as? Player)?.uniqueId?.toString()?.let { UserId(it) },
                    visibleToEveryone = visibleToEveryone
                )

                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.INFO,
                        category = DiagnosticCategory.PLATFORM,
                        name = "plugin_custom_alert_command_sent",
                        fields = mapOf(
                            "recipientCount" to recipientUserIds.size.toString(),
                            "senderUsername" to senderUsername
                        )
                    )
                )
                // Bukkit player messaging is done through sendOnMainThread because the coroutine
                // is not guaranteed to run on the server thread.
                sendOnMainThread {
                    inGameDelivery.deliver(
                        senderUsername = senderUsername,
                        recipientUserIds = allowedTargetPlayerUserIds,
                        text = text
                    )
                    // The confirmation reports the size of the requested set, not how many players
                    // saw it in game; for example, 3 requested with 1 online still reports 3.
                    requester.sendMessage(MinecraftMessages.message(requester, "notify.sent", recipientUserIds.size))
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // recorded and reported as a failed send.
                throw error
            } catch (error: Exception) {
                // Any other exception from the send path is logged at ERROR with the throwable
                // attached, and the requester only gets the generic failure message.
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PLATFORM,
                        name = "plugin_custom_alert_command_failed",
                        fields = mapOf("recipientCount" to recipientUserIds.size.toString()),
                        throwable = error
                    )
                )
                sendOnMainThread {
                    requester.sendMessage(MinecraftMessages.message(requester, "notify.failed"))
                }
            }
        }
    }

    /**
     * Players are named by their own name, command blocks by a fixed label, and every other
     * sender, such as the console, as "Server".
     */
    private fun CommandSender.senderUsername(): String = when (this) {
        is Player -> name
        is BlockCommandSender -> "Command Block"
        else -> "Server"
    }

    /**
     * Uses the same three-way split as senderUsername, so the name and the kind always agree.
     */
    private fun CommandSender.customAlertSenderKind(): CustomAlertSenderKind = when (this) {
        is Player -> CustomAlertSenderKind.PLAYER
        is BlockCommandSender -> CustomAlertSenderKind.COMMAND_BLOCK
        else -> CustomAlertSenderKind.SERVER
    }

    /**
     * Runs the block at once when already on the primary thread, and otherwise hands it to the
     * Bukkit scheduler to run as a main-thread task.
     */
    private fun sendOnMainThread(block: () -> Unit) {
        if (plugin.server.isPrimaryThread) {
            block()
        } else {
            plugin.server.scheduler.runTask(plugin, Runnable { block() })
        }
    }

}
