/*
 * Buffers kill events in memory and writes them to the repository in batches from a background
 * coroutine. record adds to a per-minute count for ordinary mobs or stores a separate entry for
 * each boss kill, and refuses new entries once the pending total reaches maxPendingEntries,
 * counting each refusal. start loops once a minute, calling flush and, at most hourly, repository
 * maintenance. flush writes a snapshot and then subtracts only what it wrote, so kills recorded
 * meanwhile stay pending, and a failed append leaves the buffers intact for the next pass.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.events.BossKill
import de.alralio.domain.metrics.MobKillBucket
import de.alralio.domain.metrics.MobKillTarget
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Hot-path-seitige Kill-Erfassung mit asynchroner Minutenpersistenz. */
class MobKillCapture(
    private val repository: MobKillRepositoryInterface,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val clock: Clock = Clock.systemUTC(),
    private val maxPendingEntries: Int = 8_192
) {
    /**
     * Guards counters, bosses and dropped, which record and flush touch from different threads.
     */
    private val lock = Any()
    /**
     * Keeps flushes from overlapping, so each snapshot is appended and subtracted exactly once.
     */
    private val flushMutex = Mutex()
    private val counters = linkedMapOf<MobKillBucket, Long>()
    private val bosses = linkedMapOf<String, BossKill>()
    private var dropped = 0L
    /**
     * The sentinel makes the first loop pass run maintenance at once; only the start coroutine
     * reads or writes this field.
     */
    private var lastMaintenance = Long.MIN_VALUE

    fun record(playerId: UserId, target: MobKillTarget) {
        val now = clock.millis()
        synchronized(lock) {
            when (target) {
                is MobKillTarget.Boss -> {
                    // Boss kills never merge, so each one takes a whole slot of the limit.
                    if (counters.size + bosses.size >= maxPendingEntries) {
                        dropped += 1
                        return
                    }
                    val boss = BossKill(
                        id = UUID.randomUUID().toString(),
                        playerId = playerId,
                        mobType = target.type,
                        occurredAtEpochMillis = now
                    )
                    bosses[boss.id] = boss
                }
                is MobKillTarget.Mob -> {
                    // The timestamp is floored to its minute, e.g. 125_000 becomes 120_000, so
                    // kills by the same player, type and hostility in that minute share one key.
                    val bucket = MobKillBucket(
                        playerId = playerId,
                        mobType = target.entityType,
                        hostile = target.hostile,
                        startEpochMillis = Math.floorDiv(now, MINUTE) * MINUTE
                    )
                    // A key that is already pending only increments, so a full buffer still
                    // accepts kills for it.
                    if (bucket !in counters && counters.size + bosses.size >= maxPendingEntries) {
                        dropped += 1
                        return
                    }
                    counters[bucket] = (counters[bucket] ?: 0L) + 1L
                }
            }
        }
    }

    fun start(scope: CoroutineScope): Job = scope.launch {
        while (isActive) {
            try {
                flush()
                val now = clock.millis()
                if (lastMaintenance == Long.MIN_VALUE || now - lastMaintenance >= HOUR) {
                    repository.maintain(now)
                    lastMaintenance = now
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Exception) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PERSISTENCE,
                        name = "mob_kill_flush_failed",
                        fields = emptyMap(),
                        throwable = cause
                    )
                )
            }
            // The wait follows every attempt, failed ones included, so the first flush runs
            // immediately on start.
            delay(MINUTE)
        }
    }

    suspend fun flush() {
        flushMutex.withLock {
            // The buffers are copied under the lock, so record is not blocked while the repository
            // call runs.
            val (batchBuckets, batchBosses) = synchronized(lock) {
                counters.toMap() to bosses.values.toList()
            }
            if (batchBuckets.isNotEmpty() || batchBosses.isNotEmpty()) {
                // Once append has begun, the subtraction still runs if the scope is cancelled, so
                // written counts are not sent again.
                withContext(NonCancellable) {
                    val buckets = batchBuckets.map { (bucket, count) -> bucket.copy(count = count) }
                    repository.append(buckets, batchBosses)
                    synchronized(lock) {
                        batchBuckets.forEach { (bucket, count) ->
                            val remaining = counters.getValue(bucket) - count
                            if (remaining == 0L) counters.remove(bucket) else counters[bucket] = remaining
                        }
                        batchBosses.forEach { boss -> bosses.remove(boss.id) }
                    }
                }
            }
            // The counter is read and reset together, so each drop is reported once, even when
            // there was nothing to write.
            val lost = synchronized(lock) { dropped.also { dropped = 0L } }
            if (lost > 0) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.WARN,
                        category = DiagnosticCategory.PERSISTENCE,
                        name = "mob_kill_buffer_full",
                        fields = mapOf("droppedKills" to lost.toString())
                    )
                )
            }
        }
    }

    private companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
    }
}
