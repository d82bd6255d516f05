/*
 * Issues a pairing grant for a player and hands that player a QR code through PairingMapDelivery.
 * execute checks the runtime components, configuration and diagnostics synchronously and prepares
 * a delivery ticket. It then launches a coroutine on the supplied scope, which issues the grant
 * and encodes the QR matrix. Everything that touches players or map delivery is routed back to the
 * server thread by sendOnMainThread. Failures are recorded as SECURITY_PAIRING diagnostics and
 * reported to the requester.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.pairing.PairingMapDelivery
import de.alralio.plugin.bukkit.pairing.PairingQrCodeEncoder
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitConfiguration
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import de.alralio.plugin.bukkit.setup.AdvertisedHostNotice

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PairCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val configurationProvider: () -> AlraLioBukkitConfiguration?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
    private val pairingMapDelivery: PairingMapDelivery,
) {
    private val pairingQrCodeEncoder: PairingQrCodeEncoder = PairingQrCodeEncoder()

    /**
     * requester receives the status messages and target receives the code. They may be the same
     * sender, and role defaults to USER.
     */
    fun execute(
        requester: CommandSender,
        target: Player,
        role: AlraLioRole = AlraLioRole.USER,
    ) {
        val currentComponents = componentsProvider()
        val currentConfiguration = configurationProvider()
        val currentDiagnostics = diagnosticsProvider()
        // All three providers are read once per call. If any of them is still null, the request
        // ends with a not-ready message and nothing is issued.
        if (currentComponents == null || currentConfiguration == null || currentDiagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }
        val endpoint = currentConfiguration.endpoint
        // Without an endpoint no pairing URI can be built, so pairing is refused. The admin flag
        // lets the notice differ depending on who asked.
        if (endpoint == null) {
            AdvertisedHostNotice.sendPairingBlocked(requester, currentComponents.bridge.isAlraLioAdmin(requester))
            return
        }
        val currentPairingService = currentComponents.pairingService
        val currentBridge = currentComponents.bridge
        val currentIdentity = currentComponents.identity
        // The snapshot and the delivery ticket are taken on the calling thread before launching,
        // so the coroutine only works with the captured id and ticket.
        val targetSnapshot = currentBridge.snapshot(target)
        val deliveryTicket = pairingMapDelivery.prepare(target)
        scope.launch {
            try {
                val grant = currentPairingService.issue(targetSnapshot.id, role)
                val pairingUri =
                    "alralio://pair?endpoint=${endpoint.encode()}&fingerprint=${currentIdentity.certificateSha256Fingerprint}&secret=${grant.secret.encode()}"
                val qrMatrix = pairingQrCodeEncoder.encode(pairingUri)
                // deliver reports whether the map reached the target, and that result decides
                // which message the requester gets.
                sendOnMainThread {
                    val delivered = pairingMapDelivery.deliver(
                        target,
                        deliveryTicket,
                        grant.id,
                        grant.expiresAt,
                        qrMatrix,
                    )
                    // This is a reference comparison, so a player pairing themselves gets no extra
                    // confirmation beyond the delivered code.
                    if (requester !== target) {
                        if (delivered) {
                            MinecraftMessages.send(requester, "pair.sent", target.name)
                        } else {
                            MinecraftMessages.send(requester, "pair.failed")
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being
                // logged and reported as a pairing failure.
                throw exception
            } catch (exception: Exception) {
                // Only the target id goes into the metadata. The pairing URI and the secret are
                // not recorded.
                currentDiagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.SECURITY_PAIRING,
                        name = "plugin_pairing_command_failed",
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
        if (plugin.server.isPrimaryThread) {
            action()
        } else {
            // The scheduled action runs on a later server tick, not before this call returns.
            checkNotNull(plugin.server.scheduler.runTask(plugin, Runnable(action)))
        }
    }

    /**
     * Uses UTF-8 form encoding, so spaces become + and reserved characters such as & or = are
     * percent-escaped and cannot split the query.
     */
    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8)
}
