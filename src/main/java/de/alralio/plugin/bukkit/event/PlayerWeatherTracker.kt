/*
 * Remembers the last resolved weather for each player and publishes a weather payload only when
 * refresh sees a change. Precipitation is copied to the protocol enum by matching constant names.
 * The map is a plain mutableMapOf, and forget removes a player's entry so the next refresh
 * compares against the default again.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.domain.player.PlayerWeather
import de.alralio.protocol.server.PlayerPrecipitationPayload
import de.alralio.protocol.server.PlayerWeatherStatePayload
import org.bukkit.entity.Player
import java.util.UUID

/**
 * Stateful presence tracker. It publishes only changes and clears state when a player is forgotten.
 */
class PlayerWeatherTracker(
    private val resolve: (Player) -> PlayerWeather,
    private val publish: (PlayerWeatherStatePayload) -> Unit,
) {
    private val known = mutableMapOf<UUID, PlayerWeather>()

    fun refresh(player: Player) {
        if (!player.isOnline) {
            forget(player)
            return
        }
        // The weather is resolved before put, so the map always holds the latest value even when
        // nothing is published.
        val weather = resolve(player)
        // Unknown players are compared against the default weather.
        val previous = known.put(player.uniqueId, weather) ?: PlayerWeather()
        // If a new player's weather equals PlayerWeather(), nothing is sent; this relies on
        // PlayerWeather's equals.
        if (previous != weather) {
            // valueOf throws IllegalArgumentException if a precipitation name has no constant of
            // the same name in PlayerPrecipitationPayload.
            publish(
                PlayerWeatherStatePayload(
                    playerId = player.uniqueId.toString(),
                    precipitation = PlayerPrecipitationPayload.valueOf(weather.precipitation.name),
                    isThundering = weather.isThundering,
                ),
            )
        }
    }

    fun forget(player: Player) {
        known.remove(player.uniqueId)
    }
}
