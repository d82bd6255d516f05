/*
 * Handles one client message inline: it dispatches the message, logs the response as sent, then
 * writes it to the connection's session.
 */
package de.alralio.apptransport.ktor

import de.alralio.protocol.ClientEnvelope

internal suspend fun dispatchAndSend(
    handler: KtorWebSocketConnectionHandler,
    connectionId: String,
    message: ClientEnvelope,
) {
    val response = handler.dispatch(connectionId, message)
    handler.recordMessage("message_sent", connectionId, response.type, response.requestId, response.payload)
    handler.sessions.send(connectionId, response)
}
