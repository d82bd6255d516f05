/*
 * Keeps daily rollups filled in by calling backfillMissingDays once at start and then every six
 * hours, in a coroutine launched on the given scope. Cancelling the returned Job or the scope ends
 * the loop.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.metrics.DailyRollupService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodically backfills missing daily rollups.
 */
class DailyRollupSweeper(
    private val rollupService: DailyRollupService,
) {
    /** Starts the periodic loop on [scope]; cancelling the scope stops the sweep. */
    fun start(scope: CoroutineScope): Job = scope.launch {
        // The first backfill runs immediately instead of waiting one interval.
        rollupService.backfillMissingDays()
        // Runs until the scope is cancelled.
        while (isActive) {
            delay(SWEEP_INTERVAL_MILLIS)
            rollupService.backfillMissingDays()
        }
    }

    private companion object {
        /**
         * 6 × 3,600,000 ms = 21,600,000 ms, which is six hours.
         */
        const val SWEEP_INTERVAL_MILLIS = 6L * 3_600_000L
    }
}
