/*
 * Exposes online-player queries to the app transport protocol. routes builds one
 * OnlinePlayersProtocolHandler from the players service and the context's access, response and
 * JSON helpers. It then maps both GET_ONLINE_PLAYERS and GET_ONLINE_PLAYER_NAMES to that handler.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.OnlinePlayersService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class OnlinePlayersFeature(private val players: OnlinePlayersService) : ProtocolFeature() {
    override fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?> {
        // One handler serves every route of this feature.
        val handler = OnlinePlayersProtocolHandler(players, context.access, context.responses, context.json)
        // Both message types go through the same lambda, which passes the envelope through
        // unchanged. Any difference in how the two requests are answered is therefore left to the
        // handler.
        return routesFor(
            MessageType.GET_ONLINE_PLAYERS,
            MessageType.GET_ONLINE_PLAYER_NAMES,
        ) { userId, envelope ->
            handler.handle(userId, envelope)
        }
    }
}
