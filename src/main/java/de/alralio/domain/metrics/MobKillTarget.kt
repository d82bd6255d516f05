package de.alralio.domain.metrics

import de.alralio.domain.events.BossType

/**
 * The entity a kill landed on: either an ordinary mob or a boss.
 */
sealed interface MobKillTarget {
    /** A killed mob; [hostile] tells whether it counts as a monster. */
    data class Mob(
        val entityType: String,
        val hostile: Boolean,
    ) : MobKillTarget

    /** A killed boss of the given [type]. */
    data class Boss(
        val type: BossType,
    ) : MobKillTarget
}
