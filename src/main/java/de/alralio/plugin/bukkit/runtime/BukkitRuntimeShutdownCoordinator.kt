/*
 * Shuts the Bukkit runtime down within one shared five-second budget, while blocking the caller.
 * `stop` cancels the startup and background jobs and launches the transport disable on the given
 * scope. It then blocks for the server-stopped push flush and launches the mob, block and
 * central-close steps. Every launched job and the remaining background and central jobs are then
 * joined under whatever time is left, and a warning is logged if the budget runs out. Each step
 * logs its own failure instead of throwing, so one failing step never stops the others.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("TooManyFunctions", "TooGenericExceptionCaught")
internal class BukkitRuntimeShutdownCoordinator(private val scope: CoroutineScope) {
    /**
     * Every argument may be null, and a null argument skips its step. The deadline is computed
     * once and shared, so slow early steps shorten the wait for later ones.
     */
    fun stop(
        startupJob: Job?,
        components: AlraLioRuntimeComponents?,
        backgroundJobs: RuntimeBackgroundJobs?,
        centralRuntime: CentralRuntime?,
        diagnostics: DiagnosticsLoggerInterface?
    ) {
        // Uses `nanoTime` as a monotonic clock. For example, if the push flush takes 1200 ms,
        // `awaitJobs` gets about 3800 ms.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(MAXIMUM_DURATION_MILLIS)
        // The cancelled startup job stays in the join list below, so the wait covers its
        // cancellation finishing.
        startupJob?.cancel()
        backgroundJobs?.cancel()
        // Each shutdown step logs its own failure; cancellation is always propagated.
        val transportJob = components?.lifecycle?.let { lifecycle ->
            scope.launch {
                try {
                    lifecycle.onDisable()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    diagnostics?.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.LIFECYCLE,
                            name = "bukkit_transport_shutdown_failed",
                            fields = mapOf("errorType" to (exception::class.simpleName.orEmpty())),
                            throwable = exception
                        )
                    )
                }
            }
        }
        // Runs synchronously on the calling thread while the transport job runs concurrently. The
        // timeout is min(remaining, 3000), so with 4990 ms left it gets 3000.
        flushServerStoppedPush(
            timeoutMillis = remainingMillis(deadline).coerceAtMost(PUSH_FLUSH_TIMEOUT_MILLIS),
            components = components,
            centralRuntime = centralRuntime,
            diagnostics = diagnostics
        )
        val mobFlushJob = components?.let { current ->
            scope.launch {
                try {
                    // Waits for any running periodic mob-kill flush job to end, so the final flush
                    // never overlaps it.
                    backgroundJobs?.mobKillFlush?.join()
                    current.mobKillCapture.flush()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    diagnostics?.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.PERSISTENCE,
                            name = "mob_kill_shutdown_flush_failed",
                            fields = emptyMap(),
                            throwable = exception
                        )
                    )
                }
            }
        }
        val blockFlushJob = components?.let { current ->
            scope.launch {
                try {
                    // Same ordering as the mob flush: the final block flush starts only after the
                    // periodic job has ended.
                    backgroundJobs?.blockActivityFlush?.join()
                    current.blockActivityCapture.flush()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    diagnostics?.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.PERSISTENCE,
                            name = "block_activity_shutdown_flush_failed",
                            fields = emptyMap(),
                            throwable = exception
                        )
                    )
                }
            }
        }
        // Close is launched at the same time as the flushes, not after them, so nothing here
        // orders it behind them.
        val closeJob = centralRuntime?.let { runtime ->
            scope.launch {
                try {
                    runtime.close()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    diagnostics?.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.CLOUD,
                            name = "cloud_client_shutdown_failed",
                            fields = mapOf("errorType" to (exception::class.simpleName.orEmpty())),
                            throwable = exception
                        )
                    )
                }
            }
        }
        // `listOfNotNull` drops absent jobs, and the central runtime's jobs are spread in
        // individually.
        val jobs = listOfNotNull(
            startupJob,
            *(centralRuntime?.jobs ?: emptyList()).toTypedArray(),
            backgroundJobs?.securityAttemptSweep,
            backgroundJobs?.dailyRollupSweep,
            backgroundJobs?.serverHealthSampler,
            transportJob,
            mobFlushJob,
            blockFlushJob,
            closeJob
        )
        awaitJobs(jobs, deadline, diagnostics)
    }

    private fun flushServerStoppedPush(
        timeoutMillis: Long,
        components: AlraLioRuntimeComponents?,
        centralRuntime: CentralRuntime?,
        diagnostics: DiagnosticsLoggerInterface?
    ) {
        // A budget of zero or less means the deadline has already passed, so nothing is recorded.
        if (timeoutMillis <= 0L) return
        val service = components?.serverEventService ?: return
        // Without a diagnostics logger only the logging is skipped; the push itself still runs.
        var centralFlushAttempted = false
        try {
            // Blocks the calling thread. On timeout `withTimeoutOrNull` yields null, which maps to
            // `false`.
            val completed = runBlocking {
                withTimeoutOrNull(timeoutMillis) {
                    withContext(Dispatchers.IO) {
                        val eventId = UUID.randomUUID().toString()
                        service.record(
                            ServerEventRecord(
                                id = eventId,
                                type = ServerEventType.SERVER_STOPPED,
                                occurredAtEpochMillis = System.currentTimeMillis()
                            )
                        )
                        // Stays `false` when there is no central runtime or the timeout hits
                        // before this line.
                        centralFlushAttempted = centralRuntime?.flushOutboxOnce() ?: false
                        // Passes the id of the SERVER_STOPPED event just recorded, so the
                        // confirmation refers to that same event.
                        centralRuntime?.confirmCleanShutdown(eventId)
                    }
                    true
                } ?: false
            }
            diagnostics?.record(
                DiagnosticEvent(
                    level = if (completed) DiagnosticsLevel.INFO else DiagnosticsLevel.WARN,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = when {
                        !completed -> "spigot_shutdown_push_flush_timed_out"
                        centralFlushAttempted -> "spigot_shutdown_push_flush_completed"
                        else -> "spigot_shutdown_event_persisted"
                    },
                    fields = mapOf(
                        "timeoutMillis" to timeoutMillis.toString(),
                        "cloudFlushAttempted" to centralFlushAttempted.toString()
                    )
                )
            )
        } catch (error: Exception) {
            // Reached when recording, flushing or confirming throws. The failure is logged and
            // shutdown continues.
            diagnostics?.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "spigot_shutdown_push_flush_failed",
                    fields = mapOf("errorType" to (error::class.simpleName.orEmpty())),
                    throwable = error
                )
            )
        }
    }

    private fun awaitJobs(jobs: List<Job>, deadline: Long, diagnostics: DiagnosticsLoggerInterface?) {
        // An empty list returns without logging any warning.
        if (jobs.isEmpty()) return
        val timeout = remainingMillis(deadline)
        // With no time left, `runBlocking` is skipped and the result counts as incomplete, so the
        // warning is logged.
        val completed = timeout > 0L && runBlocking {
            withTimeoutOrNull(timeout) {
                jobs.joinAll()
                true
            } ?: false
        }
        if (!completed) {
            diagnostics?.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.WARN,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "bukkit_shutdown_deadline_reached",
                    fields = mapOf("timeoutMillis" to MAXIMUM_DURATION_MILLIS.toString())
                )
            )
        }
    }

    /**
     * Negative remainders clamp to 0, and integer division truncates, so 1_999_999 ns gives 1 ms.
     */
    private fun remainingMillis(deadline: Long): Long =
        ((deadline - System.nanoTime()).coerceAtLeast(0L) / NANOS_PER_MILLISECOND)

    private companion object {
        // Total budget shared by every shutdown step.
        const val MAXIMUM_DURATION_MILLIS = 5_000L
        // Upper bound for the push flush alone, leaving at least part of the budget for joining
        // jobs.
        const val PUSH_FLUSH_TIMEOUT_MILLIS = 3_000L
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
