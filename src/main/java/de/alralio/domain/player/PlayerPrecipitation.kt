/*
 * Three precipitation states a player can see, with NONE meaning clear.
 */
package de.alralio.domain.player

/** Precipitation visible at the player, independent of Minecraft implementation types. */
public enum class PlayerPrecipitation {
    NONE,
    RAIN,
    SNOW,
}
