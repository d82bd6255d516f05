/*
 * Pairs a weather label with a temperature, and the companion derives that label from storm flags
 * and time of day.
 */
package de.alralio.application.server

data class WorldMapWeather(
    val condition: String,
    val temperature: Double,
) {
    companion object {
        fun condition(storm: Boolean, thundering: Boolean, precipitation: Boolean, temperature: Double, timeOfDay: Long): String {
            // A storm without precipitation is not rain or snow, so it goes on to the night check.
            val rainOrSnow = storm && precipitation
            return when {
                rainOrSnow && thundering -> "thunder"
                // Thunder is checked first; for example, a precipitating storm at 0.1 without
                // thunder gives "snow", since 0.1 < 0.15.
                rainOrSnow && temperature < SNOW_TEMPERATURE -> "snow"
                rainOrSnow -> "rain"
                // A day lasts 24000 ticks; ticks 13000 to 22999 count as night
                Math.floorMod(timeOfDay, 24000L) in 13000L until 23000L -> "night"
                else -> "clear"
            }
        }

        const val SNOW_TEMPERATURE = 0.15
    }
}
