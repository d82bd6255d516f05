/*
 * Picks, separately for blocks broken and blocks placed, the other player whose activity during
 * the viewer's absence most clearly beats their own history. collect takes a snapshot from the
 * capture and hands it with the window to select, which works only on that snapshot. For each
 * candidate, the complete history days give a daily mean and variance, which are scaled to the
 * absence length and checked against three thresholds.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.SinceLastLoginFactId
import de.alralio.domain.player.UserId
import kotlin.math.sqrt

/**
 * Waehlt hochgerechnet aus, wer in der Abwesenheit ueberdurchschnittlich aktiv war.
 * Die Baseline ist der Abwesenheitsdauer nachgebaut, kein roher Gesamtschnitt.
 */
class BlockActivityHighlightService(
    private val capture: BlockActivityCapture,
) {
    suspend fun collect(window: LoginDeltaWindow, viewerId: UserId): List<BlockActivityHighlight> {
        val snapshot = capture.snapshot(window)
        return select(snapshot, window, viewerId)
    }

    companion object {
        /** Anzahl voller Kalendertage, aus denen die hochgerechnete Baseline stammt. */
        const val HISTORY_DAYS: Int = 28

        /** Ohne diese historische Mindestbreite bleibt ein Spieler bewusst unauffaellig. */
        const val MIN_HISTORY_DAYS: Int = 7

        /** Der beobachtete Wert muss das Anderthalbfache der erwarteten Aktivitaet erreichen. */
        const val RELATIVE_THRESHOLD: Double = 1.5

        /** Zusaetzlich muss der Wert mindestens zwei fortgeschriebene Standardabweichungen ueber der Erwartung liegen. */
        const val DEVIATION_THRESHOLD: Double = 2.0

        /** Mindestanzahl Bloecke, die der Wert ueber der Erwartung liegen muss. */
        const val MIN_ADDITIONAL_BLOCKS: Double = 50.0

        /**
         * One day in milliseconds.
         */
        private const val DAY = 86_400_000L

        fun select(
            snapshot: BlockActivitySnapshot,
            window: LoginDeltaWindow,
            viewerId: UserId,
        ): List<BlockActivityHighlight> {
            // Absence length in fractional days; for example, a 36-hour window gives 1.5.
            val absenceDays = (window.toEpochMillis - window.fromEpochMillis).toDouble() / DAY
            // An empty or reversed window yields no highlights.
            if (absenceDays <= 0.0) return emptyList()
            // Start of the UTC day containing the window start; floorDiv rounds negative epochs
            // down. History days must lie strictly before it.
            val currentDay = Math.floorDiv(window.fromEpochMillis, DAY) * DAY
            // Each fact yields at most one highlight, so the result has zero to two entries, with
            // broken before placed.
            return listOf(SinceLastLoginFactId.BLOCKS_BROKEN, SinceLastLoginFactId.BLOCKS_PLACED)
                .mapNotNull { factId ->
                    snapshot.current
                        .mapNotNull { (subjectId, current) ->
                            if (subjectId == viewerId) return@mapNotNull null
                            // Players with no recorded first activity day are skipped.
                            val firstFact = snapshot.firstActivityDay[subjectId] ?: return@mapNotNull null
                            // History begins at the later of the first active day and 28 days
                            // back, so days before a player existed never dilute the mean.
                            val start = maxOf(firstFact, currentDay - HISTORY_DAYS.toLong() * DAY)
                            val days = snapshot.completeDays.filter { it in start until currentDay }
                            // Fewer than seven complete observed days leaves the player out for
                            // this fact.
                            if (days.size < MIN_HISTORY_DAYS) return@mapNotNull null
                            val dailyCounts = days.map { day ->
                                val totals = snapshot.history[subjectId]?.get(day) ?: BlockActivityTotals(0, 0)
                                countFor(factId, totals).toDouble()
                            }
                            val mean = dailyCounts.average()
                            // Population variance: daily counts 10, 20, 30 give mean 20 and
                            // variance about 66.7.
                            val variance = dailyCounts.sumOf { (it - mean) * (it - mean) } / dailyCounts.size
                            val expected = mean * absenceDays
                            // Variance adds up linearly over days, so the deviation grows with the
                            // square root of absenceDays.
                            val expectedDeviation = sqrt(variance * absenceDays)
                            // With mean 20, variance 66.7 and 2 days absent, expected is 40 and
                            // deviation 11.5. The candidates are 60, 63.1 and 90, so 90 is the
                            // bar.
                            val baseline = maxOf(
                                expected * RELATIVE_THRESHOLD,
                                expected + DEVIATION_THRESHOLD * expectedDeviation,
                                expected + MIN_ADDITIONAL_BLOCKS,
                            )
                            val count = countFor(factId, current)
                            if (count < baseline) return@mapNotNull null
                            // The divisor is at least 25, which keeps low-activity players from
                            // scoring huge. Count 120 against expected 40 gives (120−40)/25 = 3.2.
                            val scale = maxOf(25.0, expectedDeviation, expected * 0.25)
                            // Highest score wins; ties go to the higher count, then the lower
                            // playerId value.
                            BlockActivityHighlight(
                                factId = factId,
                                playerId = subjectId,
                                count = count,
                                score = (count - expected) / scale,
                            )
                        }
                        .sortedWith(
                            compareByDescending<BlockActivityHighlight> { it.score }
                                .thenByDescending { it.count }
                                .thenBy { it.playerId.value },
                        )
                        .firstOrNull()
                }
        }

        /**
         * Any fact other than BLOCKS_BROKEN reads the placed total.
         */
        private fun countFor(factId: SinceLastLoginFactId, totals: BlockActivityTotals): Long =
            if (factId == SinceLastLoginFactId.BLOCKS_BROKEN) totals.broken else totals.placed
    }
}
