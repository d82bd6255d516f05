/*
 * Processes one connection's queued central requests one at a time and sends each response in
 * queue order.
 */
package de.alralio.apptransport.ktor

import kotlinx.coroutines.channels.Channel

internal suspend fun centralWorker(
    requests: Channel<PendingCentralRequest>,
    handler: KtorWebSocketConnectionHandler,
    connectionId: String,
) {
    // The loop ends once the channel is closed and drained, or on the break below.
    for (request in requests) {
        val response = handler.dispatchCentralRequest(connectionId, request)
        handler.recordMessage("message_sent", connectionId, response.type, response.requestId, response.payload)
        // Stop working once the session can no longer be written to.
        if (!handler.sessions.send(connectionId, response)) {
            break
        }
    }
}
