/*
 * Counts block breaks and placements per player in five-minute buckets in memory and moves them to
 * a repository over time. Increments touch the counters under a monitor lock. A flush, run by the
 * loop from start or called directly, copies the counters, appends the copy together with the time
 * range it covers, and then subtracts exactly what was written, so increments made meanwhile
 * survive. totals and snapshot combine stored data with what is still pending. flushMutex keeps a
 * read from overlapping a flush, so no interval is counted both in the repository and in memory.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.BlockActivityInterval
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("TooManyFunctions")
class BlockActivityCapture(
    private val repository: BlockActivityRepositoryInterface,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val clock: Clock = Clock.systemUTC(),
    private val flushIntervalMillis: Long = 10 * MINUTE,
) : BlockActivityReaderInterface {
    private companion object {
        const val BROKEN = 0
        const val PLACED = 1
        const val MINUTE = 60_000L
        const val INTERVAL = 5 * MINUTE
        /**
         * A day is 288 intervals, so every interval start falls inside exactly one day.
         */
        const val DAY = 24 * 60 * MINUTE
    }

    private val lock = Any()
    private val flushMutex = Mutex()
    /**
     * Starts at construction time; each flush reports the range from this value up to its own end
     * time.
     */
    private var coveredThrough: Long = clock.millis()
    /**
     * Keys pair a player with a bucket start; each array holds the broken count at index 0 and the
     * placed count at index 1.
     */
    private val counters = LinkedHashMap<Pair<UserId, Long>, LongArray>()

    fun recordBroken(playerId: UserId) = increment(playerId, BROKEN)

    fun recordPlaced(playerId: UserId) = increment(playerId, PLACED)

    private fun increment(
        playerId: UserId,
        index: Int,
    ) {
        synchronized(lock) {
            // floorDiv rounds down, even for negative times; for example 420000 ms (seven minutes)
            // maps to bucket 300000.
            val start = Math.floorDiv(clock.millis(), INTERVAL) * INTERVAL
            counters.getOrPut(playerId to start) { LongArray(2) }[index]++
        }
    }

    fun start(scope: CoroutineScope): Job =
        scope.launch {
            while (isActive) {
                // The first flush comes only after one full delay, and cancelling during the delay
                // ends the loop.
                delay(flushIntervalMillis)
                try {
                    flush()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    diagnostics.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.PERSISTENCE,
                            name = "block_activity_flush_failed",
                            fields = emptyMap(),
                            throwable = exception,
                        ),
                    )
                }
            }
        }

    suspend fun flush() {
        flushMutex.withLock {
            val (snapshot, through) =
                synchronized(lock) {
                    // maxOf keeps the range end from moving backwards if the clock steps back.
                    val through = maxOf(coveredThrough, clock.millis())
                    counters.map { (key, counts) ->
                        BlockActivityInterval(key.first, key.second, counts[BROKEN], counts[PLACED])
                    } to through
                }
            // The counters are drained only after the repository accepted the
            // snapshot; a failed append keeps them for the next flush. The write
            // and the drain run without cancellation so they never come apart.
            withContext(NonCancellable) {
                repository.appendIntervals(snapshot, coveredThrough, through)
                // Advanced only after the append returns, so a failed append retries the same
                // range.
                coveredThrough = through
                synchronized(lock) {
                    for (interval in snapshot) {
                        val key = interval.playerId to interval.startEpochMillis
                        // The key is still present because only flushes remove entries and
                        // flushMutex runs them one at a time. Counts never drop below the
                        // snapshot: if 3 broken were written and 2 more arrived, 2 remain and the
                        // entry is kept.
                        val counts = counters.getValue(key)
                        counts[BROKEN] -= interval.broken
                        counts[PLACED] -= interval.placed
                        if (counts[BROKEN] == 0L && counts[PLACED] == 0L) counters.remove(key)
                    }
                }
            }
        }
    }

    override suspend fun totals(
        playerId: UserId,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): BlockActivityTotals? =
        flushMutex.withLock {
            val stored = repository.totals(playerId, fromEpochMillis, toEpochMillis) ?: return@withLock null
            // A pending interval belongs to a day only when it starts there:
            // calendar days are whole multiples of the interval, so day
            // assignment never splits an interval and never double-counts one.
            synchronized(lock) {
                counters.entries
                    .filter { (key, _) ->
                        val day = Math.floorDiv(key.second, DAY) * DAY
                        key.first == playerId && day >= fromEpochMillis && day < toEpochMillis
                    }
                    .fold(stored) { sum, (_, counts) ->
                        BlockActivityTotals(
                            broken = sum.broken + counts[BROKEN],
                            placed = sum.placed + counts[PLACED],
                        )
                    }
            }
        }

    suspend fun snapshot(window: LoginDeltaWindow): BlockActivitySnapshot {
        // Flushing first puts every count recorded up to now into the repository before it is
        // asked for the snapshot.
        flush()
        return repository.snapshot(window, clock.millis())
    }
}
