/*
 * Picks a handler for each client message by its type and returns that handler's reply, if any.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

internal class ProtocolMessageDispatcher(
    private val routes: Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?>,
    private val fallback: suspend (String, ClientEnvelope) -> ServerEnvelope?,
) {
    /**
     * The fallback runs both when no route exists for the type and when the matched route itself
     * returns null.
     */
    suspend fun dispatch(
        connectionId: String,
        message: ClientEnvelope,
    ): ServerEnvelope? = routes[message.type]?.invoke(connectionId, message)
        ?: fallback(connectionId, message)
}
