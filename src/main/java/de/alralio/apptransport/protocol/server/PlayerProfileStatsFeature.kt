/*
 * Routes the player profile stats request to a handler built from the injected stats service, so
 * this feature serves exactly one message type.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.events.PlayerProfileStatsService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.MessageType

class PlayerProfileStatsFeature(
    private val stats: PlayerProfileStatsService,
) : ProtocolFeature() {
    /**
     * Each call builds a fresh handler that takes its access guard, response builder and Json
     * codec from the given context.
     */
    override fun routes(context: ProtocolFeatureContext) = routesFor(
        MessageType.GET_PLAYER_PROFILE_STATS,
        handler = PlayerProfileStatsProtocolHandler(
            service = stats,
            access = context.access,
            responses = context.responses,
            json = context.json,
        )::handle,
    )
}
