/*
 * Gathers the facts that decide which weather one player sees: whether the sky is open above
 * them, their personal weather override, the world's storm and thunder, and the climate of the
 * block they stand in. `PlayerWeather.resolve` makes the decision.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.domain.player.PlayerWeather
import org.bukkit.WeatherType
import org.bukkit.entity.Player

/**
 * Reads the Bukkit state behind the weather a player currently sees.
 */
object BukkitPlayerWeather {
    fun of(player: Player): PlayerWeather {
        val world = player.world
        val block = player.location.block
        return PlayerWeather.resolve(
            // Precipitation reaches the player only when no motion-blocking block is above their
            // feet; standing in the highest block (water, snow layer) still counts as open sky.
            hasSky = block.y >= world.getHighestBlockYAt(block.x, block.z),
            // Player weather set by another plug-in replaces the world's downfall; null means none.
            personalDownfall = player.playerWeather?.let { it == WeatherType.DOWNFALL },
            worldHasStorm = world.hasStorm(),
            worldIsThundering = world.isThundering,
            humidity = block.humidity,
            temperature = block.temperature,
        )
    }
}
