/*
 * Wires the private-messaging message types into the protocol layer. routes builds one
 * PrivateMessageProtocolHandler from the feature's collaborators and the context's access,
 * sessions and json. It then maps each listed type to a lambda that forwards the session id and
 * envelope to that handler.
 */
package de.alralio.apptransport.protocol.privatemessaging

import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

internal class PrivateMessagingFeature(
    collaborators: PrivateMessageCollaborators,
) : ProtocolFeature() {
    /**
     * Keeps the constructor argument as an internal property so other code in the module can read
     * it.
     */
    internal val collaborators = collaborators

    override fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?> {
        // One handler is built per routes call and shared by all eleven types listed below. Every
        // listed type goes through the same handler.handle call, and a type left off the list gets
        // no route from this feature.
        val handler = PrivateMessageProtocolHandler(
            collaborators = collaborators,
            access = context.access,
            sessions = context.sessions,
            json = context.json,
        )
        return routesFor(
            MessageType.SEND_PRIVATE_MESSAGE,
            MessageType.GET_PRIVATE_CONVERSATIONS,
            MessageType.GET_PRIVATE_MESSAGE_HISTORY,
            MessageType.GET_LINKED_PLAYERS,
            MessageType.GET_MESSAGE_KEY_STATE,
            MessageType.REGISTER_USER_MESSAGE_KEY,
            MessageType.ACKNOWLEDGE_USER_MESSAGE_KEYS,
            MessageType.ROTATE_USER_MESSAGE_KEY,
            MessageType.UPLOAD_USER_MESSAGE_KEY_GRANTS,
            MessageType.GET_USER_MESSAGE_KEY_GRANTS,
            MessageType.REJECT_USER_MESSAGE_KEY_GRANT,
        ) { sessionId, envelope -> handler.handle(sessionId, envelope) }
    }
}
