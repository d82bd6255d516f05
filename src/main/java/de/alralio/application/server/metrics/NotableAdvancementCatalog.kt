/*
 * Maps a few advancement keys to ranks, highest for the dragon kill; priority returns null for
 * unlisted keys.
 */
package de.alralio.application.server.metrics

object NotableAdvancementCatalog {
    const val KILL_DRAGON = "minecraft:end/kill_dragon"

    private val priorities =
        mapOf(
            KILL_DRAGON to 3,
            "minecraft:nether/summon_wither" to 2,
            "minecraft:end/elytra" to 1,
        )

    fun priority(key: String): Int? = priorities[key]
}
