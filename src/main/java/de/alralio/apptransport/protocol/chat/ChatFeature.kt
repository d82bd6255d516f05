/*
 * Connects chat to protocol routing. routes builds one ChatProtocolHandler from the collaborators
 * plus the context's access guard, responses, JSON and sessions. It then maps both
 * SEND_CHAT_MESSAGE and GET_CHAT_HISTORY to that handler.
 */
package de.alralio.apptransport.protocol.chat

import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

/** Routes chat sending and chat-history requests. */
public class ChatFeature(
    internal val collaborators: ChatCollaborators,
) : ProtocolFeature() {
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        // A fresh handler is built on each routes call, and both message types share that
        // instance.
        val handler = ChatProtocolHandler(
            collaborators,
            context.access,
            context.responses,
            context.json,
            context.sessions,
        )
        return routesFor(
            MessageType.SEND_CHAT_MESSAGE,
            MessageType.GET_CHAT_HISTORY,
        ) { connectionId, message -> handler.handle(connectionId, message) }
    }
}
