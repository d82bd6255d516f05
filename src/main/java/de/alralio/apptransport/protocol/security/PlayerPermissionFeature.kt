/*
 * Exposes player-permission management as a protocol feature by routing four message types to a
 * single handler.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.security.permissions.PlayerPermissionService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

/**
 * Wires the player roster and permission-management routes onto a
 * [PlayerPermissionProtocolHandler].
 */
class PlayerPermissionFeature(
    private val service: PlayerPermissionService,
) : ProtocolFeature() {
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        // A new handler is built on each `routes` call and shares the context's access guard and
        // JSON instance.
        val handler = PlayerPermissionProtocolHandler(service, context.access, context.json)
        // Both roster queries and both updates go to the same `handle` entry point.
        return routesFor(
            MessageType.GET_PLAYER_PERMISSION_PLAYERS,
            MessageType.GET_PLAYER_PERMISSION_ACCESS,
            MessageType.SET_PLAYER_PERMISSION,
            MessageType.SET_PLAYER_APP_ROLE,
            handler = handler::handle,
        )
    }
}
