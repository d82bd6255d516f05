/*
 * Carries out a player's decision to approve or deny a device that is waiting to pair. Each call
 * checks that the runtime components and diagnostics logger are available, then does the
 * repository or revocation work in a coroutine. It sends the device a PAIRING_APPROVED envelope
 * with the outcome and replies to the command sender on the server's primary thread. Failures are
 * logged as security-pairing diagnostics and answered with a failure message, while coroutine
 * cancellation is rethrown untouched.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.devices.PairedDevice
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.security.PairingApprovedPayload
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin

/**
 * The providers are called on every approve or deny, not once at construction, so a command issued
 * before the runtime is ready gets the not-ready message instead of failing.
 */
class PairApprovalCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?
) {
    fun approve(requester: CommandSender, device: PairedDevice) {
        val components = componentsProvider()
        val diagnostics = diagnosticsProvider()
        if (components == null || diagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }
        // launch returns at once, so the command handler never waits; the requester's reply
        // arrives later from inside the coroutine.
        scope.launch {
            try {
                // A false result only changes the reply to the already-approved message; the
                // session marking and device notification below still run either way.
                val approved = components.deviceRepository.approve(device.id, Instant.now())
                components.sessions.markApproved(device.id)
                notifyDevice(components, device.id, approved = true)
                // Gated on a fresh approval, so repeating the command does not call deviceApproved
                // a second time for the same device.
                if (approved) {
                    components.messageKeyService.deviceApproved(device)
                }
                sendOnMainThread {
                    requester.sendMessage(
                        if (approved) {
                            MinecraftMessages.message(
                                requester,
                                "approval.approved",
                                device.name
                            )
                        } else {
                            MinecraftMessages.message(
                                requester,
                                "approval.already_approved",
                                device.name
                            )
                        }
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being
                // logged as a pairing failure and answered with a failure message.
                throw exception
            } catch (exception: Exception) {
                recordFailure(
                    diagnostics,
                    "plugin_pairing_approve_command_failed",
                    device.id,
                    exception
                )
                sendOnMainThread {
                    MinecraftMessages.send(
                        requester,
                        "approval.approve_failed"
                    )
                }
            }
        }
    }

    fun deny(requester: CommandSender, device: PairedDevice) {
        val components = componentsProvider()
        val diagnostics = diagnosticsProvider()
        if (components == null || diagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }
        scope.launch {
            try {
                // A false result gives the already-denied reply, but the device is still sent a
                // notification with approved set to false.
                val revoked = components.deviceRevocationService.revoke(
                    deviceId = device.id,
                    reason = "Manual pairing denied by player"
                )
                notifyDevice(components, device.id, approved = false)
                sendOnMainThread {
                    requester.sendMessage(
                        if (revoked) {
                            MinecraftMessages.message(
                                requester,
                                "approval.denied",
                                device.name
                            )
                        } else {
                            MinecraftMessages.message(
                                requester,
                                "approval.already_denied",
                                device.name
                            )
                        }
                    )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                recordFailure(
                    diagnostics,
                    "plugin_pairing_deny_command_failed",
                    device.id,
                    exception
                )
                sendOnMainThread {
                    MinecraftMessages.send(
                        requester,
                        "approval.deny_failed"
                    )
                }
            }
        }
    }

    private suspend fun notifyDevice(
        components: AlraLioRuntimeComponents,
        deviceId: String,
        approved: Boolean
    ) {
        // Approval and denial both use the PAIRING_APPROVED message type; only the approved flag
        // in the JSON-encoded payload, next to the device id, tells the device which outcome it
        // got.
        components.sessions.sendToDevice(
            deviceId = deviceId,
            envelope = ServerEnvelope(
                2,
                null,
                MessageType.PAIRING_APPROVED,
                Json.encodeToString(PairingApprovedPayload(deviceId, approved))
            )
        )
    }

    /**
     * Both failure paths log here at ERROR level with the device id as a tag, so failed approvals
     * and denials can be traced back to a device.
     */
    private fun recordFailure(
        diagnostics: DiagnosticsLoggerInterface,
        eventName: String,
        deviceId: String,
        exception: Exception
    ) {
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.ERROR,
                category = DiagnosticCategory.SECURITY_PAIRING,
                name = eventName,
                fields = mapOf("deviceId" to deviceId),
                throwable = exception
            )
        )
    }

    // Bukkit API calls must run on the server's primary thread.
    private fun sendOnMainThread(action: () -> Unit) {
        // Runs the action inline when already on the primary thread, which avoids waiting a tick.
        // The scope's dispatcher decides which thread the coroutine is on, so either branch can be
        // taken.
        if (plugin.server.isPrimaryThread) {
            action()
        } else {
            // runTask queues the action for a later server tick and does not wait for it, so the
            // coroutine can finish before the player sees the message.
            plugin.server.scheduler.runTask(plugin, Runnable(action))
        }
    }
}
