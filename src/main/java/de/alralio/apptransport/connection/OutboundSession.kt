/*
 * Buffers outgoing server envelopes in a bounded channel and sends them in order from one
 * coroutine that calls the supplied sender. A shared closed flag lets only the first ending path
 * take effect: overflow, a failed send or shutdown. That path closes the queue, so later offers
 * return false. A failed send calls onFailure and then closes the transport in a new coroutine,
 * while overflow closes it directly. closeConnection stops new envelopes, waits up to one second
 * for the queue to drain, then closes.
 */
package de.alralio.apptransport.connection

import de.alralio.protocol.ServerEnvelope
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class OutboundSession(
    capacity: Int,
    scope: CoroutineScope,
    private val sender: suspend (ServerEnvelope) -> Unit,
    private val close: suspend () -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    private val queue = Channel<ServerEnvelope>(capacity)
    private val closed = AtomicBoolean(false)
    private val sending: Job

    init {
        require(capacity > 0) { "Outbound queue capacity must be positive." }
        sending = scope.launch {
            try {
                // The loop ends normally once the queue is closed and every buffered envelope has
                // been sent.
                for (envelope in queue) sender(envelope)
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so cancelling the scope stops sending without calling
                // onFailure.
                throw error
            } catch (error: Throwable) {
                if (closed.compareAndSet(false, true)) {
                    queue.close()
                    onFailure(error)
                    closeTransport(scope)
                }
            }
        }
    }

    suspend fun offer(envelope: ServerEnvelope): Boolean {
        if (closed.get()) return false
        val result = queue.trySend(envelope)
        if (result.isSuccess) return true
        // A full queue means the peer can't keep up, so the transport is dropped.
        closeTransportOnOverflow()
        return false
    }

    suspend fun closeConnection() {
        shutdown()
        // After one second the wait gives up, and close runs even if envelopes are still queued.
        withTimeoutOrNull(DRAIN_TIMEOUT_MILLIS) { sending.join() }
        close()
    }

    fun shutdown() {
        if (closed.compareAndSet(false, true)) queue.close()
    }

    private suspend fun closeTransportOnOverflow() {
        if (closed.compareAndSet(false, true)) {
            queue.close()
            close()
        }
    }

    private fun closeTransport(scope: CoroutineScope) {
        scope.launch { runCatching { close() } }
    }

    private companion object {
        const val DRAIN_TIMEOUT_MILLIS = 1_000L
    }
}
