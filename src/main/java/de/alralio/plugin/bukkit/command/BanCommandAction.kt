/*
 * Turns ban and unban commands into suspending calls on the player ban service, launched in the
 * given coroutine scope so the command handler returns at once. Both public methods go through
 * run, which checks that the runtime components and diagnostics are available, then runs the
 * operation and logs any failure. Every chat reply is sent back on the server's primary thread
 * through sendOnMainThread, because the service call may finish on another thread.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.security.bans.PlayerBanService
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

/** Runs player ban operations in the given scope and reports the results on the server thread. */
class BanCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    /**
     * The reply says either that the player was already banned or that a new ban was made, and it
     * includes the number of revoked devices. A second message follows only when failedDevices is
     * above zero, so 3 revoked and 1 failed sends both messages.
     */
    fun ban(requester: CommandSender, target: BanTarget) = run(requester, target, "ban") { service ->
        val result = service.ban(target.userId, target.name, requester.actor())
        sendOnMainThread {
            val key = if (result.alreadyBanned) "ban.already" else "ban.done"
            MinecraftMessages.send(requester, key, target.name, result.revokedDevices)
            if (result.failedDevices > 0) {
                MinecraftMessages.send(requester, "ban.partial_failed", result.failedDevices, target.name)
            }
            // The target is told only about a fresh ban, and only when it can be found online.
            if (!result.alreadyBanned) onlinePlayer(target)?.let { MinecraftMessages.send(it, "ban.notice") }
        }
    }

    fun unban(requester: CommandSender, target: BanTarget) = run(requester, target, "unban") { service ->
        val ended = service.unban(target.userId, requester.actor())
        sendOnMainThread {
            MinecraftMessages.send(requester, if (ended) "unban.done" else "unban.not_banned", target.name)
            // ended is false when no ban was active, so the target is notified only when a ban
            // actually ended.
            if (ended) onlinePlayer(target)?.let { MinecraftMessages.send(it, "unban.notice") }
        }
    }

    private fun run(
        requester: CommandSender,
        target: BanTarget,
        operation: String,
        block: suspend (PlayerBanService) -> Unit,
    ) {
        // The providers are read at call time, so a command issued before the runtime is ready
        // gets common.not_ready and launches nothing.
        val components = componentsProvider()
        val service = components?.playerBanService
        val diagnostics = diagnosticsProvider()
        if (service == null || diagnostics == null) {
            MinecraftMessages.send(requester, "common.not_ready")
            return
        }
        scope.launch {
            try {
                block(service)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The event name includes the operation, which gives
                // plugin_player_ban_command_failed or plugin_player_unban_command_failed.
                diagnostics.record(
                    DiagnosticEvent(
                        DiagnosticsLevel.ERROR,
                        DiagnosticCategory.SECURITY_AUTHENTICATION,
                        "plugin_player_${operation}_command_failed",
                        fields = mapOf("userId" to target.userId.value),
                        throwable = exception,
                    ),
                )
                sendOnMainThread {
                    MinecraftMessages.send(requester, if (operation == "unban") "unban.failed" else "ban.failed")
                }
            }
        }
    }

    /**
     * The console and other senders that are not players give a null actor.
     */
    private fun CommandSender.actor(): UserId? = (this as? Player)?.uniqueId?.toString()?.let(::UserId)

    /**
     * A user id that is not a UUID string gives null instead of throwing, so no notice is sent.
     */
    private fun onlinePlayer(target: BanTarget): Player? =
        runCatching { UUID.fromString(target.userId.value) }.getOrNull()?.let(Bukkit::getPlayer)

    private fun sendOnMainThread(action: () -> Unit) {
        // The action runs inline when already on the primary thread; otherwise it is scheduled as
        // a task on the next server tick.
        if (plugin.server.isPrimaryThread) action() else plugin.server.scheduler.runTask(plugin, Runnable { action() })
    }
}
