/*
 * Declares suspending queries over PvP kill records within an epoch-millisecond window, returning
 * either individual records or aggregated counts per killer and victim pair.
 */
package de.alralio.application.server.events

import de.alralio.domain.events.PvpKillRecord
import java.util.UUID

interface PvpKillRepositoryInterface {
    /**
     * Killer and victim default to null, and the number of returned records defaults to 100.
     */
    suspend fun list(
        fromEpochMillis: Long,
        toEpochMillis: Long,
        killerId: UUID? = null,
        victimId: UUID? = null,
        limit: Int = 100,
    ): List<PvpKillRecord>

    suspend fun countsByKillerAndVictim(
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<PvpKillCount>
}
