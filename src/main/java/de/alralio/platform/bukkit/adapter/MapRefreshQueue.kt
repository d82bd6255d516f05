/*
 * Schedules refresh work per world through one consumer loop. add queues a request or renews an
 * existing one and wakes run, which keeps handing the front request to turn. All queue state is
 * guarded by lock. turn reports whether work remains, and such a request rejoins the back of the
 * queue. Each request's firstTurn completes once it has had one turn or been dropped, and a failed
 * turn pauses intake for five seconds.
 */
package de.alralio.platform.bukkit.adapter

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CancellationException

internal class MapRefreshQueue<World : Any>(
    private val nanoTime: () -> Long = System::nanoTime,
    private val report: (Exception) -> Unit = {},
    private val turn: suspend (World, List<LocationMapTileCache.ChunkKey>, List<LocationMapTileCache.ChunkKey>) -> Boolean,
) {
    private companion object {
        const val MAX_REQUESTS = 12
        const val REQUEST_TTL_NANOS = 5_000_000_000L
        const val FAILURE_PAUSE_NANOS = 5_000_000_000L
    }

    private class Request<World>(
        val world: World,
        val probes: List<LocationMapTileCache.ChunkKey>,
        val loads: List<LocationMapTileCache.ChunkKey>,
        var requestedAt: Long,
    ) {
        val firstTurn = CompletableDeferred<Unit>()
    }

    private val lock = Any()
    private val requests = ArrayDeque<Request<World>>()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var running: Request<World>? = null
    private var failedAt: Long? = null

    fun isIdle(): Boolean = synchronized(lock) {
        running == null && requests.isEmpty()
    }

    fun add(
        world: World,
        probes: List<LocationMapTileCache.ChunkKey>,
        loads: List<LocationMapTileCache.ChunkKey>,
    ): Deferred<Unit>? {
        val request = synchronized(lock) {
            val now = nanoTime()
            val failed = failedAt
            // During the pause after a failure, callers get null instead of a deferred.
            if (failed != null && now - failed < FAILURE_PAUSE_NANOS) return null
            // An identical request, whether queued or running, only has its timestamp renewed,
            // which keeps it from expiring.
            val known = (listOfNotNull(running) + requests).firstOrNull {
                it.world == world && it.probes == probes && it.loads == loads
            }
            if (known != null) {
                known.requestedAt = now
                known
            } else {
                Request(world, probes, loads, now).also {
                    // New requests go to the front. Past 12, the oldest is dropped and its waiter
                    // is released.
                    requests.addFirst(it)
                    if (requests.size > MAX_REQUESTS) requests.removeLast().firstTurn.complete(Unit)
                }
            }
        }
        wake.trySend(Unit)
        return request.firstTurn
    }

    suspend fun run() {
        while (true) {
            wake.receive()
            // Drain every queued request before waiting for the next wake-up.
            while (true) {
                val request = next() ?: break
                val remains = try {
                    turn(request.world, request.probes, request.loads)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // A failure releases and discards every queued request. The running request is
                    // completed below.
                    synchronized(lock) {
                        failedAt = nanoTime()
                        requests.forEach { it.firstTurn.complete(Unit) }
                        requests.clear()
                    }
                    report(exception)
                    false
                }
                synchronized(lock) {
                    running = null
                    // A requeued request keeps its already completed firstTurn, so a later
                    // duplicate add returns a deferred that is already complete.
                    if (remains) requests.addLast(request)
                }
                request.firstTurn.complete(Unit)
            }
        }
    }

    private fun next(): Request<World>? = synchronized(lock) {
        val now = nanoTime()
        requests.removeAll {
            // Expiry counts from the last add, so a request that nobody re-adds within five
            // seconds is dropped.
            val expired = now - it.requestedAt >= REQUEST_TTL_NANOS
            if (expired) it.firstTurn.complete(Unit)
            expired
        }
        requests.removeFirstOrNull().also { running = it }
    }
}
