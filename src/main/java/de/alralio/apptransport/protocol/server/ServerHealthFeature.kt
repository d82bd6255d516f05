/*
 * Routes both server health message types to a single ServerHealthProtocolHandler built from the
 * health service.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.ServerHealthService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.MessageType

class ServerHealthFeature(
    private val health: ServerHealthService,
) : ProtocolFeature() {
    /**
     * Both types map to the same handler instance, which is built by position from the service and
     * the context's guard, responses and Json.
     */
    override fun routes(context: ProtocolFeatureContext) = routesFor(
        MessageType.GET_SERVER_HEALTH,
        MessageType.GET_SERVER_HEALTH_HISTORY,
        handler = ServerHealthProtocolHandler(health, context.access, context.responses, context.json)::handle,
    )
}
