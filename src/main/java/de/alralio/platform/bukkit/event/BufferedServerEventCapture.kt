/*
 * Queues server event records until an ingestion service is supplied, then passes each record to
 * that service in its own coroutine. Both activate and record touch the shared service and queue
 * only under one lock, and ingestion calls start after the lock is released.
 */
package de.alralio.platform.bukkit.event

import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.domain.events.ServerEventRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.ArrayDeque
import java.util.concurrent.CancellationException

class BufferedServerEventCapture(
    private val scope: CoroutineScope,
) {
    private val lock = Any()
    private val pending = ArrayDeque<ServerEventRecord>()
    private var service: ServerEventIngestionService? = null

    fun activate(service: ServerEventIngestionService) {
        val queued = synchronized(lock) {
            this.service = service
            buildList {
                while (pending.isNotEmpty()) add(pending.removeFirst())
            }
        }
        // Queued records are launched in arrival order, but their coroutines may finish in any
        // order.
        queued.forEach { persist(service, it) }
    }

    fun record(event: ServerEventRecord) {
        val active = synchronized(lock) {
            val current = service
            if (current == null) {
                pending.addLast(event)
                // Returning inside synchronized leaves record at once, so the event waits in the
                // queue until activate drains it.
                return
            }
            current
        }
        persist(active, event)
    }

    private fun persist(active: ServerEventIngestionService, event: ServerEventRecord) {
        scope.launch {
            try {
                active.record(event)
            } catch (exception: CancellationException) {
                // Rethrowing cancellation lets the coroutine stop normally instead of being
                // swallowed below.
                throw exception
            } catch (ignored: Exception) {
                // Failed ingestion is dropped silently.
            }
        }
    }
}
