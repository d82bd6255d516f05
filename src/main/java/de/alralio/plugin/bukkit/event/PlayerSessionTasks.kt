/*
 * Runs the background work tied to a player's join and quit. Permission apply and clear, missed
 * Pro purchase delivery and the first-admin claim all go through bestEffort. It reads the runtime
 * components on the calling thread, launches the task in the given coroutine scope and records any
 * non-cancellation failure as an ERROR diagnostic tagged with the player id. Providers are read at
 * call time, so work is skipped without a trace while components are unavailable. The missing-host
 * reminder uses the Bukkit scheduler instead and rechecks its conditions when it fires.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitConfiguration
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import de.alralio.plugin.bukkit.setup.AdvertisedHostNotice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/** Best-effort per-player session work, run in the background on join and quit. */
internal class PlayerSessionTasks(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    private val configurationProvider: () -> AlraLioBukkitConfiguration?,
    private val diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    /** Applies the player's permissions on join. */
    fun applyPlayerPermissionsOnJoin(player: Player) = bestEffort(player, "player_permission_apply_failed") { components, playerId ->
        components.playerPermissionService.applyOnJoin(playerId)
    }

    /** Clears the player's permissions on quit. */
    fun clearPlayerPermissionsOnQuit(player: Player) = bestEffort(player, "player_permission_clear_failed") { components, playerId ->
        components.playerPermissionService.clearOnQuit(playerId)
    }

    /**
     * Shows the Pro purchase announcements the player missed
     * and confirms delivery of the ones that were shown.
     */
    fun deliverMissedProPurchases(player: Player) = bestEffort(player, "pro_purchase_announcement_delivery_failed") { components, playerId ->
        val missed = components.proPurchaseAnnouncements.missedBy(playerId)
        // Only the announcements the announcer reports as shown are passed on, so missed ones it
        // did not show are not confirmed here.
        val shown = components.proPurchaseAnnouncer.showMissed(playerId, missed)
        components.proPurchaseAnnouncements.confirmDelivered(playerId, shown)
    }

    /** Reminds an admin, shortly after joining, that no host is configured yet. */
    fun remindAdminOfMissingHost(player: Player) {
        // Because of `!= false`, a null configuration counts as configured: the reminder is
        // scheduled only when a configuration exists and reports no host.
        if (configurationProvider()?.isHostConfigured != false) {
            return
        }

        // With Bukkit's nominal 20 ticks per second, the 40-tick delay fires about two seconds
        // after join, on the server thread.
        plugin.server.scheduler.runTaskLater(
            plugin,
            Runnable {
                // The player may have quit during the delay.
                if (!player.isOnline) {
                    return@Runnable
                }
                // This is checked again because a host may have been configured during the delay,
                // with the same null rule as above.
                if (configurationProvider()?.isHostConfigured != false) {
                    return@Runnable
                }
                val components = componentsProvider() ?: return@Runnable
                // A null bridge or a non-admin player gets no notice.
                if (components.bridge.isAlraLioAdmin(player)) {
                    AdvertisedHostNotice.sendAdminSetup(player)
                }
            },
            ADMIN_SETUP_NOTICE_DELAY_TICKS,
        )
    }

    /** Runs the task in the background; failures other than cancellation are recorded as diagnostics. */
    private fun bestEffort(
        player: Player,
        failureName: String,
        task: suspend (AlraLioRuntimeComponents, UserId) -> Unit,
    ) {
        // If no components exist yet, nothing is launched and no diagnostic is recorded.
        val components = componentsProvider() ?: return
        // The id is captured before launching, and the coroutine uses only this string, not the
        // Player.
        val playerId = player.uniqueId.toString()
        scope.launch {
            try {
                task(components, UserId(playerId))
            } catch (exception: CancellationException) {
                // Rethrowing keeps scope cancellation working; otherwise the Throwable branch
                // would swallow it and log it as an error.
                throw exception
            } catch (exception: Throwable) {
                // With no diagnostics logger available, the failure is dropped.
                diagnosticsProvider()?.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PLATFORM,
                        name = failureName,
                        throwable = exception,
                        fields = mapOf("playerId" to playerId),
                    ),
                )
            }
        }
    }

    /** Lets an op claim the first admin role; other players are skipped. */
    fun claimFirstAdminOnJoin(player: Player) {
        // Non-op players never launch a claim.
        if (!player.isOp) {
            return
        }
        bestEffort(player, "first_admin_claim_failed") { components, playerId ->
            components.deviceRoleService.claimFirstAdmin(playerId)
        }
    }

    private companion object {
        /** Delay after join before reminding admins, in ticks. */
        const val ADMIN_SETUP_NOTICE_DELAY_TICKS = 40L
    }
}
