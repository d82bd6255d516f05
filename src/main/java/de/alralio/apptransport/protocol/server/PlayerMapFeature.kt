/*
 * Registers a single handler for ten map-related message types, built from the feature context's
 * sessions, access guard, responses and JSON. The canViewMap predicate defaults to allowing every
 * user, so a restrictive check must be passed in explicitly.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

/** Routes the player-map and world-map messages to a single [PlayerMapProtocolHandler]. */
class PlayerMapFeature(
    private val locationMap: PlayerLocationMapInterface,
    private val canViewMap: suspend (UserId) -> Boolean = { true },
) : ProtocolFeature() {

    // Each call builds a new handler and binds its handle method to every listed type, so all of
    // those routes share one instance and its state.
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> =
        routesFor(
            MessageType.GET_PLAYER_LOCATION_MAP,
            MessageType.GET_MAP_CACHE_STATS,
            MessageType.SET_MAP_CACHE_LIMIT,
            MessageType.SET_MAP_BACKGROUND_RENDER,
            MessageType.SET_MAP_FEATURES,
            MessageType.GET_WORLD_MAPS,
            MessageType.GET_WORLD_MAP_WEATHER,
            MessageType.GET_WORLD_MAP_TILES,
            MessageType.WATCH_PLAYER_MAP_POSITION,
            MessageType.WATCH_WORLD_MAP_PLAYERS,
            handler = PlayerMapProtocolHandler(
                service = locationMap,
                canViewMap = canViewMap,
                sessions = context.sessions,
                access = context.access,
                responses = context.responses,
                json = context.json,
            )::handle,
        )
}
