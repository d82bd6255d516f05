/*
 * Broadcasts live player state changes to every transport session as JSON inside a ServerEnvelope.
 * Sleep, weather, underground and damage each have a capture or tracker object, and each one is
 * given a publish callback that leads into broadcast. Weather and underground are refreshed on the
 * server thread, either one tick after a caller hands over players or on a repeating timer over
 * all online players. startEnvironmentPolling and stopEnvironmentPolling own that single timer,
 * and forgetPlayerEnvironment clears both trackers for a player.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.platform.bukkit.adapter.BukkitPlayerUnderground
import de.alralio.platform.bukkit.adapter.BukkitPlayerWeather
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.PlayerDamagePayload
import de.alralio.protocol.server.PlayerSleepStatePayload
import de.alralio.protocol.server.PlayerUndergroundStatePayload
import de.alralio.protocol.server.PlayerWeatherStatePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitTask

// Interval of the periodic weather/underground refresh for online players.
private const val ENVIRONMENT_POLL_TICKS = 100L

class LivePlayerStateBroadcaster(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val sessionsProvider: () -> TransportSessionRegistry?,
) {
    /**
     * nextTick defers the capture's work to the next server tick through the Bukkit scheduler, and
     * publish sends the resulting payload as a PLAYER_SLEEP_STATE broadcast.
     */
    private val sleepStateCapture = PlayerSleepStateCapture(
        nextTick = { action -> plugin.server.scheduler.runTask(plugin, action) },
        publish = { payload: PlayerSleepStatePayload -> broadcast(MessageType.PLAYER_SLEEP_STATE) { Json.encodeToString(payload) } },
    )
    private val weatherTracker = PlayerWeatherTracker(
        resolve = BukkitPlayerWeather::of,
        publish = { payload: PlayerWeatherStatePayload -> broadcast(MessageType.PLAYER_WEATHER_STATE) { Json.encodeToString(payload) } },
    )
    private val undergroundTracker = PlayerUndergroundTracker(
        resolve = BukkitPlayerUnderground::of,
        publish = { payload: PlayerUndergroundStatePayload -> broadcast(MessageType.PLAYER_UNDERGROUND_STATE) { Json.encodeToString(payload) } },
    )
    private val damageCapture = PlayerDamageCapture(
        publish = { payload: PlayerDamagePayload -> broadcast(MessageType.PLAYER_DAMAGE) { Json.encodeToString(payload) } },
    )
    /**
     * This is null whenever polling is stopped; keeping the handle lets a restart or stop cancel
     * the running timer.
     */
    private var environmentPolling: BukkitTask? = null

    fun publishPlayerSleepStateAfterTick(player: Player) {
        sleepStateCapture.capture(player)
    }

    fun publishPlayerDamage(event: EntityDamageEvent) {
        damageCapture.capture(event)
    }

    fun refreshPlayerWeatherAfterTick(players: Collection<Player>) {
        // The players are copied first, so later changes to the caller's collection cannot affect
        // the task that runs a tick later.
        val snapshot = players.toList()
        plugin.server.scheduler.runTask(plugin, Runnable {
            snapshot.forEach { player -> weatherTracker.refresh(player) }
        })
    }

    /**
     * This is like refreshPlayerWeatherAfterTick, but each player gets both the weather and the
     * underground refresh.
     */
    fun refreshPlayerEnvironmentAfterTick(players: Collection<Player>) {
        val snapshot = players.toList()
        plugin.server.scheduler.runTask(plugin, Runnable {
            snapshot.forEach(::refreshEnvironment)
        })
    }

    fun forgetPlayerEnvironment(player: Player) {
        weatherTracker.forget(player)
        undergroundTracker.forget(player)
    }

    fun isUnderground(player: Player): Boolean = undergroundTracker.isUnderground(player)

    /**
     * Any earlier timer is cancelled first, so repeated starts leave one timer; it first fires
     * after 100 ticks and then every 100 ticks, which is 5 seconds at 20 ticks per second.
     */
    fun startEnvironmentPolling() {
        environmentPolling?.cancel()
        environmentPolling = plugin.server.scheduler.runTaskTimer(
            plugin,
            Runnable { plugin.server.onlinePlayers.forEach(::refreshEnvironment) },
            ENVIRONMENT_POLL_TICKS,
            ENVIRONMENT_POLL_TICKS,
        )
    }

    fun stopEnvironmentPolling() {
        environmentPolling?.cancel()
        environmentPolling = null
    }

    private fun refreshEnvironment(player: Player) {
        weatherTracker.refresh(player)
        undergroundTracker.refresh(player)
    }

    /**
     * If no registry is available, the message is dropped and not queued. The encoder is a lambda,
     * so the JSON is built inside the launched coroutine and only once a registry exists.
     */
    private fun broadcast(type: MessageType, encodePayload: () -> String) {
        val registry = sessionsProvider() ?: return
        scope.launch {
            registry.broadcast(ServerEnvelope(2, null, type, encodePayload()))
        }
    }
}
