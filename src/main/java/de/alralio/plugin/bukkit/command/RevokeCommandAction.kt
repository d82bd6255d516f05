/*
 * Handles a player's confirmed request to unpair all of their own devices. It checks that the
 * runtime is ready and that the active device set still equals the confirmed one. It then runs
 * RevokeAllDevices in the given coroutine scope and reports the outcome to the player on the
 * server's main thread.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

internal class RevokeCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    fun execute(requester: Player, deviceIds: Set<String>) {
        val components = componentsProvider()
        val diagnostics = diagnosticsProvider()
        // Either provider may return null before the runtime is ready; the player then gets only a
        // not-ready message and nothing is revoked.
        if (components == null || diagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }
        val playerId = requester.uniqueId.toString()
        val currentIds = ownActiveDeviceIds(components.deviceRepository.all(), playerId)
        // Abort when the player's active devices no longer match the confirmed set
        if (currentIds != deviceIds) {
            MinecraftMessages.send(requester, "revoke.changed", "alralio")
            return
        }
        // Revocation runs inside scope, so execute returns before any device is revoked.
        scope.launch {
            val result = RevokeAllDevices(
                revoke = { deviceId -> components.deviceRevocationService.revoke(deviceId, "All own devices unpaired by player") },
                disconnect = components.sessions::disconnectDevice,
                onFailure = { deviceId, error ->
                    diagnostics.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                            name = "plugin_device_revocation_command_failed",
                            fields = mapOf("deviceId" to deviceId),
                            throwable = error,
                        ),
                    )
                },
            ).execute(deviceIds)
            // The reply goes through sendOnMainThread because the coroutine may finish on another
            // thread.
            sendOnMainThread {
                // Example: with three devices where one throws, revoked is at most 2 and failed is
                // 1, so the partial-failure message is sent.
                if (result.failed == 0) {
                    MinecraftMessages.send(requester, "revoke.done", result.revoked)
                } else {
                    MinecraftMessages.send(requester, "revoke.partial_failed", result.revoked, result.failed)
                }
            }
        }
    }

    private fun sendOnMainThread(action: () -> Unit) {
        if (plugin.server.isPrimaryThread) {
            action()
        } else {
            // Off the primary thread, the action is queued with the scheduler to run on the next
            // server tick.
            plugin.server.scheduler.runTask(plugin, Runnable { action() })
        }
    }
}
