/*
 * Plugs server-profile handling into the protocol feature system. It maps the three server-profile
 * message types to the handle method of one ServerProfileProtocolHandler.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.profile.ServerProfileService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class ServerProfileFeature(internal val service: ServerProfileService) : ProtocolFeature()
{
    /**
     * Each call to routes builds a new handler from the context's sessions, access guard,
     * responses and json, and all three message types share that one instance.
     */
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?> =
        routesFor(
            MessageType.GET_SERVER_PROFILE,
            MessageType.GET_SERVER_PROFILE_SETTINGS,
            MessageType.UPDATE_SERVER_PROFILE,
            handler = ServerProfileProtocolHandler(
                service = service,
                sessions = context.sessions,
                access = context.access,
                responses = context.responses,
                json = context.json,
            )::handle,
        )
}
