/*
 * Holds a PvP death's killer, world, position and damage type, checked on construction.
 */
package de.alralio.domain.events

import java.util.UUID

/**
 * PvP death details.
 *
 * Coordinates must be finite and the damage type must not be blank.
 */
data class PvpDeathDetails(
    val killerId: UUID,
    val worldId: UUID,
    val x: Double,
    val y: Double,
    val z: Double,
    val damageType: String,
) {
    /**
     * A failing require throws IllegalArgumentException, so the instance is never created.
     */
    init {
        require(x.isFinite() && y.isFinite() && z.isFinite())
        require(damageType.isNotBlank())
    }
}
