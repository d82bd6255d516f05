/*
 * Connects player blocking to the protocol: building the routes also registers a change listener
 * that pushes the affected user's updated block list, and both blocking request types go to one
 * handler.
 */
package de.alralio.apptransport.protocol.blocking

import de.alralio.application.blocking.PlayerBlockService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.ProtocolRoute
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.blocking.BlockedPlayersPayload
import kotlinx.serialization.serializer

internal class PlayerBlocksFeature(
    private val service: PlayerBlockService,
) : ProtocolFeature() {
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, ProtocolRoute> {
        // The pushed envelope has a null requestId because it answers no request.
        service.onChange { userId, blocks ->
            val envelope = ServerEnvelope(
                2,
                requestId = null,
                type = MessageType.BLOCKED_PLAYERS,
                payload = context.json.encodeToString(
                    context.json.serializersModule.serializer<BlockedPlayersPayload>(),
                    blocks.toPayload(),
                ),
            )
            // Only sessions of the user whose blocks changed receive it, and the lambda hands back
            // the same prebuilt envelope each time.
            context.sessions.broadcastLocalized(
                envelopeForLocale = { envelope },
                onlyUserIds = setOf(userId),
            )
        }
        val handler = PlayerBlocksProtocolHandler(
            service = service,
            access = context.access,
            responses = context.responses,
            json = context.json,
        )
        // Both message types map to the same handler method.
        return routesFor(
            MessageType.GET_BLOCKED_PLAYERS,
            MessageType.SET_PLAYER_BLOCKED,
            handler = handler::handle,
        )
    }
}
