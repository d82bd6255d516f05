/*
 * Combines sky access, an optional per-player downfall override and world weather into what one
 * player sees. resolve returns clear weather early, then picks the precipitation kind from
 * humidity and temperature.
 */
package de.alralio.domain.player

/** Describes the weather state that is visible to a specific player. */
data class PlayerWeather(
    val precipitation: PlayerPrecipitation = PlayerPrecipitation.NONE,
    val isThundering: Boolean = false,
) {
    companion object {
        /** Below this temperature, precipitation falls as snow instead of rain. */
        const val SNOW_TEMPERATURE_THRESHOLD = 0.15

        fun resolve(
            hasSky: Boolean,
            personalDownfall: Boolean?,
            worldHasStorm: Boolean,
            worldIsThundering: Boolean,
            humidity: Double,
            temperature: Double,
        ): PlayerWeather {
            // A non-null personalDownfall replaces worldHasStorm, and without sky there is never
            // downfall. Example: null with a storm gives downfall.
            val playerHasDownfall = hasSky && (personalDownfall ?: worldHasStorm)
            if (!playerHasDownfall) {
                return PlayerWeather()
            }

            val precipitation =
                when {
                    // Zero or negative humidity means no precipitation even during downfall.
                    // Otherwise 0.1 gives SNOW and 0.15 gives RAIN.
                    humidity <= 0.0 -> PlayerPrecipitation.NONE
                    temperature < SNOW_TEMPERATURE_THRESHOLD -> PlayerPrecipitation.SNOW
                    else -> PlayerPrecipitation.RAIN
                }
            // Reached only with downfall, so personalDownfall is true or null here.
            return PlayerWeather(
                precipitation = precipitation,
                isThundering = worldIsThundering && personalDownfall != false,
            )
        }
    }
}
