/*
 * Connects the favorite-players protocol messages to the transport. It builds one handler from the
 * service and the context's access guard and JSON codec. It then maps both favorite message types
 * to a lambda that forwards the connection id and envelope to that handler.
 */
package de.alralio.apptransport.protocol.favorites

import de.alralio.application.favorites.FavoritePlayersService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class FavoritePlayersFeature(
    private val service: FavoritePlayersService,
) : ProtocolFeature() {
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?> {
        // One handler serves both message types.
        val handler = FavoritePlayersProtocolHandler(
            service = service,
            access = context.access,
            json = context.json,
        )
        // Each lambda captures the handler made above, so the routes from one call share a single
        // instance.
        return routesFor(
            MessageType.GET_FAVORITE_PLAYERS,
            MessageType.SET_FAVORITE_PLAYER,
        ) { connectionId, message ->
            handler.handle(connectionId, message)
        }
    }
}
