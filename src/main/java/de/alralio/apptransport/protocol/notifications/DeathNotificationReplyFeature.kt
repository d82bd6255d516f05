/*
 * Connects death-notification replies to the protocol layer by supplying a route for
 * RESPOND_TO_DEATH_NOTIFICATION messages. Each call to routes builds one handler from the injected
 * reply service and the context's access guard and JSON codec.
 */
package de.alralio.apptransport.protocol.notifications

import de.alralio.application.notifications.deathreply.DeathNotificationReplyService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

internal class DeathNotificationReplyFeature(
    private val service: DeathNotificationReplyService,
) : ProtocolFeature() {
    internal override fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        // The handler is built anew on each routes call, so it always uses the access guard and
        // codec of the context passed in.
        val handler = DeathNotificationReplyProtocolHandler(
            service = service,
            access = context.access,
            json = context.json,
        )
        return routesFor(
            MessageType.RESPOND_TO_DEATH_NOTIFICATION,
            handler = handler::handle,
        )
    }
}
