package de.alralio.application.server.events

import java.util.UUID

/**
 * PvP kill total of [killerId] against [victimId].
 */
data class PvpKillCount(
    val killerId: UUID,
    val victimId: UUID,
    val kills: Int,
)
