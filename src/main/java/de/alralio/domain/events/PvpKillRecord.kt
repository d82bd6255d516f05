/*
 * Flat record of one PvP kill with both players, its world, position and damage type.
 */
package de.alralio.domain.events

import java.util.UUID

data class PvpKillRecord(
    val eventId: String,
    val occurredAtEpochMillis: Long,
    val killerId: UUID,
    val victimId: UUID,
    val worldName: String,
    val worldId: UUID,
    val x: Double,
    val y: Double,
    val z: Double,
    val damageType: String,
)
