/*
 * Coalesces repeated signals into one pending wakeup, which a consumer waits for up to a timeout.
 */
package de.alralio.application.notifications.outbox

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

class PushOutboxWakeup {
    private val changes = Channel<Unit>(Channel.CONFLATED)

    fun signal() {
        changes.trySend(Unit)
    }

    /**
     * Null means the timeout elapsed first.
     */
    suspend fun awaitNext(timeoutMillis: Long): Unit? =
        withTimeoutOrNull(timeoutMillis) {
            changes.receive()
        }
}
