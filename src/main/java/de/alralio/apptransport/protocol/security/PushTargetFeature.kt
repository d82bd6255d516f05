/*
 * Exposes push-target registration to the app transport protocol. When asked for routes, it builds
 * a DeviceProtocolHandler from the registration service and the context's access, response and
 * JSON helpers, and binds the handler to the SET_PUSH_TARGET message type.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.security.devices.PushTargetRegistrationService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class PushTargetFeature(private val registration: PushTargetRegistrationService) : ProtocolFeature() {
    override fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        // One handler serves every route of this feature.
        val handler = DeviceProtocolHandler(registration, context.access, context.responses, context.json)
        // Only SET_PUSH_TARGET is routed here. The lambda passes the caller's user id and the
        // envelope through unchanged, so the reply is whatever the handler returns.
        return routesFor(MessageType.SET_PUSH_TARGET) { userId, envelope ->
            handler.handle(userId, envelope)
        }
    }
}
