/*
 * Plugs the online-players widget request into the protocol's feature set by binding
 * GET_ONLINE_PLAYERS_WIDGET to a handler built from the widget service and the shared context's
 * access guard and responses.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.OnlinePlayersWidgetService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class OnlinePlayersWidgetFeature(
    private val service: OnlinePlayersWidgetService,
) : ProtocolFeature() {
    /**
     * Each call builds a new handler, and the bound reference to handle keeps that instance alive
     * as long as the route is held.
     */
    internal override fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?> =
        routesFor(
            MessageType.GET_ONLINE_PLAYERS_WIDGET,
            handler = OnlinePlayersWidgetProtocolHandler(
                service,
                context.access,
                context.responses,
            )::handle,
        )
}
