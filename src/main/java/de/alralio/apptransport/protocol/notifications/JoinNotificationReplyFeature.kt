/*
 * Connects join-notification replies to the protocol layer by mapping RESPOND_TO_JOIN_NOTIFICATION
 * messages to a handler. Each routes call wires the injected service together with the context's
 * access guard and JSON codec.
 */
package de.alralio.apptransport.protocol.notifications

import de.alralio.application.notifications.joinreply.JoinNotificationReplyService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

internal class JoinNotificationReplyFeature(
    private val service: JoinNotificationReplyService,
) : ProtocolFeature() {
    internal override fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        val handler = JoinNotificationReplyProtocolHandler(
            service = service,
            access = context.access,
            json = context.json,
        )
        // The route for RESPOND_TO_JOIN_NOTIFICATION is bound to the handle method of this call's
        // handler instance.
        return routesFor(
            MessageType.RESPOND_TO_JOIN_NOTIFICATION,
            handler = handler::handle,
        )
    }
}
