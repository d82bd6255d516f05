/*
 * Builds a player's stats for a rolling 30-day window ending at the clock's current time. The
 * repository supplies the activity counts, and an optional block reader adds the broken and placed
 * totals, which default to zero when no reader is wired.
 */
package de.alralio.application.server.events

import de.alralio.application.server.metrics.BlockActivityReaderInterface
import de.alralio.application.server.metrics.BlockActivityTotals
import de.alralio.domain.player.UserId
import java.time.Clock
import java.time.Duration

/**
 * Returns the player-profile stats over the last 30 days. Reads aggregated
 * counts from the repository and, when a [BlockActivityReaderInterface] is
 * wired, the block totals. The block counters are optional.
 */
class PlayerProfileStatsService(
    private val repository: PlayerProfileStatsRepositoryInterface,
    private val clock: Clock = Clock.systemUTC(),
    private val blockActivity: BlockActivityReaderInterface? = null,
) {
    suspend fun stats(playerId: UserId): PlayerProfileStats {
        // A blank id throws IllegalArgumentException before the clock or repository is touched.
        require(playerId.value.isNotBlank()) { "playerId must not be blank" }
        val toEpochMillis = clock.millis()
        val fromEpochMillis = toEpochMillis - Duration.ofDays(30).toMillis()
        val activity = repository.aggregate(playerId, fromEpochMillis, toEpochMillis)
        // Block totals cover 30 whole days, ending with the current day.
        val firstDay = Math.floorDiv(toEpochMillis, DAY) * DAY - 29 * DAY
        // firstDay is midnight of the current epoch day minus 29 days. For example, a current time
        // of day 100.5 gives a start of day 71, covering days 71 to 100, so block totals can reach
        // up to a day before fromEpochMillis.
        val blockTotals = blockActivity?.totals(playerId, firstDay, toEpochMillis)
            ?: BlockActivityTotals(broken = 0, placed = 0)
        return PlayerProfileStats(
            playerId = playerId,
            fromEpochMillis = fromEpochMillis,
            toEpochMillis = toEpochMillis,
            joinCount = activity.joinCount,
            recordedPlaytimeMillis = activity.recordedPlaytimeMillis,
            deathCount = activity.deathCount,
            playerKillCount = activity.playerKillCount,
            blocksBrokenCount = blockTotals.broken,
            blocksPlacedCount = blockTotals.placed,
        )
    }

    private companion object {
        const val DAY: Long = 24L * 60L * 60L * 1000L
    }
}
