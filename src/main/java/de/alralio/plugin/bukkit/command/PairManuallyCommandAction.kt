/*
 * Issues a manual pairing code and sends it to the player as chat text, together with the
 * configured manual address. execute reads the same three providers synchronously and stops early
 * when any is missing or no manual address is set. Otherwise it issues the grant inside a
 * coroutine on the supplied scope. Chat messages are pushed back to the server thread through
 * sendOnMainThread. Failures are logged under SECURITY_PAIRING and reported to the requester.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitConfiguration
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import de.alralio.plugin.bukkit.setup.AdvertisedHostNotice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PairManuallyCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val configurationProvider: () -> AlraLioBukkitConfiguration?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    fun execute(
        requester: CommandSender,
        target: Player,
        role: AlraLioRole = AlraLioRole.USER,
    ) {
        val currentComponents = componentsProvider()
        val currentConfiguration = configurationProvider()
        val currentDiagnostics = diagnosticsProvider()
        // Providers are read once per call. A missing piece ends the request with a not-ready
        // message before anything is issued.
        if (currentComponents == null || currentConfiguration == null || currentDiagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }
        val manualAddress = currentConfiguration.manualAddress
        // This is the same blocked notice as QR pairing, since the code message needs an address
        // to go with it.
        if (manualAddress == null) {
            AdvertisedHostNotice.sendPairingBlocked(requester, currentComponents.bridge.isAlraLioAdmin(requester))
            return
        }
        val currentPairingService = currentComponents.pairingService
        val currentBridge = currentComponents.bridge
        // The snapshot is taken before launching, so the coroutine carries only the target's id.
        val targetSnapshot = currentBridge.snapshot(target)
        scope.launch {
            try {
                val grant = currentPairingService.issueManual(targetSnapshot.id, role)
                sendOnMainThread {
                    // The secret goes only to the target, paired with the manual address.
                    target.sendMessage(
                        MinecraftMessages.message(target, "pair.manual_code", grant.secret, manualAddress),
                    )
                }
                // The requester gets a separate confirmation only when pairing someone else. It is
                // scheduled after the target's code.
                if (requester !== target) {
                    sendOnMainThread {
                        requester.sendMessage(
                            MinecraftMessages.message(requester, "pair.manual_sent", target.name),
                        )
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancellation propagates instead of being treated as a pairing
                // failure.
                throw exception
            } catch (exception: Exception) {
                // When issueManual throws, nothing has reached the target, so only the requester
                // is told.
                currentDiagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.SECURITY_PAIRING,
                        name = "plugin_pairing_manual_command_failed",
                        fields = mapOf("targetUserId" to targetSnapshot.id.value),
                        throwable = exception,
                    )
                )
                sendOnMainThread {
                    requester.sendMessage(MinecraftMessages.message(requester, "pair.failed"))
                }
            }
        }
    }

    // Runs the action directly on the server thread, otherwise schedules it there.
    private fun sendOnMainThread(action: () -> Unit) {
        // This is called from inside the coroutine, whose thread depends on the scope's
        // dispatcher. The action runs inline only when that thread is already the server thread.
        if (plugin.server.isPrimaryThread) {
            action()
        } else {
            checkNotNull(plugin.server.scheduler.runTask(plugin, Runnable(action)))
        }
    }
}
