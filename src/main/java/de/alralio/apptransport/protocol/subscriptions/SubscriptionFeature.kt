/*
 * Registers the subscription message types with the protocol layer and sends all nine to one
 * handler. That handler is built from the shared collaborators plus the access and JSON settings
 * of the given context.
 */
package de.alralio.apptransport.protocol.subscriptions

import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class SubscriptionFeature(
    private val collaborators: SubscriptionCollaborators,
) : ProtocolFeature() {
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        // A fresh handler is built on every routes call, so it always uses the access and json of
        // the context passed in, not of an earlier one.
        val handler = SubscriptionProtocolHandler(
            collaborators = collaborators,
            access = context.access,
            json = context.json,
        )
        // Every listed type maps to the same handler::handle, so the handler must branch on the
        // envelope's message type itself.
        return routesFor(
            MessageType.GET_PUSH_QUOTA,
            MessageType.GET_PUSH_QUOTA_EXHAUSTED,
            MessageType.GET_PUSH_USAGE_BY_KIND,
            MessageType.GET_SUBSCRIPTION_STATUS,
            MessageType.START_PRO_SUBSCRIPTION_CHECKOUT,
            MessageType.CLAIM_PRO_SUBSCRIPTION,
            MessageType.RESTORE_PRO_SUBSCRIPTION,
            MessageType.PREVIEW_PRO_SUBSCRIPTION_TRANSFER,
            MessageType.TRANSFER_PRO_SUBSCRIPTION,
            handler = handler::handle,
        )
    }
}
