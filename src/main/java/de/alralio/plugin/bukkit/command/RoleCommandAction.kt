/*
 * Sets a user's role through the device role service on a coroutine and reports the result to the
 * sender who asked. Components and diagnostics are read through providers on every call, so a
 * runtime that is not ready yet gets a "not ready" reply and the call does not fail. Chat replies
 * are moved onto the server's primary thread, whichever thread the coroutine finishes on.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.DeviceRoleService
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin
import java.util.concurrent.CancellationException

internal class RoleCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    fun execute(
        requester: CommandSender,
        userId: UserId,
        playerName: String,
        role: AlraLioRole,
    ) {
        // Both lookups happen on the calling thread before launching. If the service or the
        // diagnostics logger is missing, nothing is launched.
        val components = componentsProvider()
        val service: DeviceRoleService? = components?.deviceRoleService
        val currentDiagnostics = diagnosticsProvider()
        if (service == null ||
            currentDiagnostics == null
        ) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }

        scope.launch {
            try {
                // A true result selects "role.changed" and false selects "role.already". Both are
                // filled with the player name and the lowercased role name, so ADMIN becomes
                // "admin".
                val changed = service.setRole(userId, role)
                sendOnMainThread {
                    requester.sendMessage(
                        if (changed) {
                            MinecraftMessages.message(
                                requester,
                                "role.changed",
                                playerName,
                                role.name.lowercase(),
                            )
                        } else {
                            MinecraftMessages.message(
                                requester,
                                "role.already",
                                playerName,
                                role.name.lowercase(),
                            )
                        },
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the scope can stop the job. Without this, the
                // generic catch below would log a cancellation as a failed role change.
                throw cause
            } catch (cause: Exception) {
                // The failure is recorded with the user id and role name as attributes and the
                // exception attached, and only then is the requester told.
                currentDiagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                        name = "plugin_device_role_command_failed",
                        fields = mapOf("userId" to userId.value, "role" to role.name),
                        throwable = cause,
                    ),
                )
                sendOnMainThread { MinecraftMessages.send(requester, "role.failed") }
            }
        }
    }

    /**
     * Runs the action directly when already on the primary thread. Otherwise it schedules the
     * action as a server task, so sender messaging happens on the main thread either way.
     */
    private fun sendOnMainThread(action: () -> Unit) {
        if (plugin.server.isPrimaryThread) {
            action()
        } else {
            plugin.server.scheduler.runTask(plugin, Runnable { action() })
        }
    }
}
