/*
 * Handles a player's requests to block or unblock another player and to list the players they
 * block, answering through localized message keys. Each entry point first checks that runtime
 * components are available and sends a not-ready message if not. Lookups and changes on the block
 * service run in a coroutine on the given scope. The reply key is chosen there, and the message is
 * then handed to onMainThread so that all sending happens on the server thread. Player ids are
 * turned into display names by nameOf, which falls back to the raw id.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.application.blocking.PlayerBlockErrorCode
import de.alralio.application.blocking.PlayerBlockRejectedException
import de.alralio.application.blocking.PlayerBlockSource
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Block/unblock actions for a selected player. The work runs in the given scope while every
 * message to the sender is sent on the main thread.
 */
internal class BlockCommandAction(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    /**
     * Blocks or unblocks target for requester, replying with exactly one message key that the
     * target's name fills in.
     */
    fun setBlocked(
        requester: Player,
        target: UserId,
        blocked: Boolean,
    ) {
        // The let {} turns the send into Unit so the elvis branch can return from the function
        // before any work is launched.
        val components =
            componentsProvider()
                ?: return MinecraftMessages.send(requester, "common.not_ready").let {}
        val owner = UserId(requester.uniqueId.toString())
        val targetName = nameOf(target)
        // Blocking oneself is refused synchronously, so no coroutine is launched and the service
        // is never called.
        if (owner == target) {
            MinecraftMessages.send(requester, "block.self")
            return
        }
        scope.launch {
            val key =
                try {
                    val service = components.playerBlockService
                    // The current state picks the reply, and the service is only asked to change
                    // when it differs. For example, blocked=true with before=true gives
                    // "block.already" and leaves the state as it is.
                    val before = service.hasBlocked(owner, target)
                    when {
                        blocked && before -> "block.already"
                        !blocked && !before -> "unblock.not_blocked"
                        else -> {
                            service.setBlocked(owner, target, blocked, PlayerBlockSource.MINECRAFT)
                            if (blocked) "block.done" else "unblock.done"
                        }
                    }
                } catch (exception: PlayerBlockRejectedException) {
                    // This when is an expression over the enum, so a new error code will not
                    // compile until it gets its own key here.
                    when (exception.code) {
                        PlayerBlockErrorCode.UNKNOWN_PLAYER -> "block.unknown"
                        PlayerBlockErrorCode.LIMIT_REACHED -> "block.limit"
                    }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown before the generic branch so that a cancelled scope
                    // is not logged and reported as "block.failed".
                    throw exception
                } catch (exception: Exception) {
                    diagnosticsProvider()?.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.PLATFORM,
                            name = "plugin_block_command_failed",
                            fields = mapOf("senderUserId" to owner.value),
                            throwable = exception,
                        ),
                    )
                    "block.failed"
                }
            // Only the chosen key crosses threads, and targetName was resolved before the launch.
            onMainThread { MinecraftMessages.send(requester, key, targetName) }
        }
    }

    /**
     * Sends the requester's block list as names, or an empty-list message when they block nobody.
     */
    fun list(requester: Player) {
        val components =
            componentsProvider()
                ?: return MinecraftMessages.send(requester, "common.not_ready").let {}
        scope.launch {
            val names =
                components.playerBlockService
                    .blocks(UserId(requester.uniqueId.toString()))
                    .map { nameOf(it.blockedId) }
            onMainThread {
                if (names.isEmpty()) {
                    MinecraftMessages.send(requester, "block.list_empty")
                } else {
                    // The case-insensitive sort orders names alphabetically regardless of case, so
                    // ["bob", "Alice"] is shown as "Alice, bob".
                    MinecraftMessages.send(requester, "block.list", names.sortedWith(String.CASE_INSENSITIVE_ORDER).joinToString(", "))
                }
            }
        }
    }

    /**
     * Names of the requester's cached blocked players, or an empty list when nothing is available.
     */
    fun cachedBlockedNames(requester: Player): List<String> =
        componentsProvider()
            ?.playerBlockService
            ?.cachedBlockedIds(UserId(requester.uniqueId.toString()))
            ?.map { nameOf(it) }
            ?: emptyList()

    /**
     * An id that is not a valid UUID, or a player with no known name, yields the id string itself.
     * For example, "abc" is shown as "abc".
     */
    private fun nameOf(player: UserId): String =
        runCatching { Bukkit.getOfflinePlayer(UUID.fromString(player.value)).name }.getOrNull() ?: player.value

    /** Runs the action on the server's main thread, scheduling it when called from elsewhere. */
    internal fun onMainThread(action: () -> Unit) {
        // Off the main thread the action only runs on a later server tick, so callers cannot rely
        // on it having finished when this returns.
        if (plugin.server.isPrimaryThread) action() else plugin.server.scheduler.runTask(plugin, Runnable(action))
    }
}
