/*
 * Acts as one entry point that plugin listeners use to record server, player and chat events and
 * gameplay counters. Player and chat capture both write into the same BufferedServerEventCapture,
 * which activate connects to an ingestion service. Runtime components are looked up through
 * componentsProvider each time they are needed. When it returns null, the mob kill, block and map
 * position calls do nothing.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.metrics.MobKillTarget
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.platform.bukkit.event.BufferedServerEventCapture
import de.alralio.platform.bukkit.event.BukkitChatCapture
import de.alralio.platform.bukkit.event.BukkitPlayerEventCapture
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import kotlinx.coroutines.CoroutineScope
import org.bukkit.entity.Player

class AlraLioEventCapture(
    scope: CoroutineScope,
    private val componentsProvider: () -> AlraLioRuntimeComponents?,
    diagnosticsProvider: () -> DiagnosticsLoggerInterface?,
) {
    private val events = BufferedServerEventCapture(scope)
    /**
     * Bridge and directory are passed as lambdas, so each use reads the current components rather
     * than values fixed at construction.
     */
    private val players = BukkitPlayerEventCapture(
        scope = scope,
        bridgeProvider = { componentsProvider()?.bridge },
        directoryProvider = { componentsProvider()?.notificationPlayerDirectory },
        events = events,
        diagnosticsProvider = diagnosticsProvider,
    )
    private val chat = BukkitChatCapture(
        scope = scope,
        bridgeProvider = { componentsProvider()?.bridge },
        chatProvider = { componentsProvider()?.chatService },
        events = events,
        diagnosticsProvider = diagnosticsProvider,
    )

    /**
     * Only the shared buffer is activated, and the player and chat captures reach the service
     * through it.
     */
    fun activate(service: ServerEventIngestionService) {
        events.activate(service)
    }

    fun recordServerEvent(event: ServerEventRecord) {
        events.record(event)
    }

    /**
     * If worldName and details are omitted, they are passed on as null and an empty map.
     */
    fun recordPlayerEvent(
        type: ServerEventType,
        player: Player,
        worldName: String? = null,
        details: Map<String, String> = emptyMap(),
    ) {
        players.record(type, player, worldName, details)
    }

    fun onMinecraftChat(player: Player, text: String) {
        chat.record(player, text)
    }

    fun recordPlayerLocale(player: Player) {
        players.recordLocale(player)
    }

    /**
     * The safe-call chain makes this a no-op when the components or their mobKillCapture are
     * absent.
     */
    fun recordMobKill(playerId: UserId, target: MobKillTarget) {
        componentsProvider()?.mobKillCapture?.record(playerId, target)
    }

    fun recordBlockBroken(playerId: UserId) {
        componentsProvider()?.blockActivityCapture?.recordBroken(playerId)
    }

    fun recordBlockPlaced(playerId: UserId) {
        componentsProvider()?.blockActivityCapture?.recordPlaced(playerId)
    }

    /**
     * Only the player's unique id is passed on to sessions.
     */
    fun mapPositionChanged(player: Player) {
        componentsProvider()?.sessions?.mapPositionChanged(player.uniqueId)
    }
}
