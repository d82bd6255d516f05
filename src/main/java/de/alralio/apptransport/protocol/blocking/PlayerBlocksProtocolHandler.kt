/*
 * Handles a device's requests to read or change which players its user has blocked. handle first
 * checks the PLAYER_BLOCKS_MANAGE permission. It then either reads the block list, or decodes a
 * SetPlayerBlockedPayload and applies it through the service. Either way it answers with the
 * resulting list as a BLOCKED_PLAYERS envelope.
 */
package de.alralio.apptransport.protocol.blocking

import de.alralio.application.blocking.PlayerBlockService
import de.alralio.application.blocking.PlayerBlockSource
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.blocking.BlockedPlayersPayload
import de.alralio.protocol.blocking.SetPlayerBlockedPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class PlayerBlocksProtocolHandler(
    private val service: PlayerBlockService,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
) {
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // If requirePermission returns null, the reply is an UNAUTHENTICATED error, sent before
        // the message type is examined.
        val device = access.requirePermission(connectionId, message, AlraLioPermission.PLAYER_BLOCKS_MANAGE)
            ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        val userId = device.userId
        // Both branches produce the user's current block list, so reads and writes share one
        // response path; any other type returns early.
        val blocks = when (message.type) {
            MessageType.GET_BLOCKED_PLAYERS -> service.blocks(userId)
            MessageType.SET_PLAYER_BLOCKED -> {
                val request = json.decodeFromString<SetPlayerBlockedPayload>(message.payload)
                // The target id must be non-blank and at most 64 characters, or require throws
                // IllegalArgumentException before the service is called; changes made here are
                // tagged with the APP source.
                require(request.playerId.isNotBlank() && request.playerId.length <= 64)
                service.setBlocked(userId, UserId(request.playerId), request.blocked, PlayerBlockSource.APP)
            }
            else -> return access.unsupportedOrUnauthenticated(connectionId, message)
        }
        return ServerEnvelope(
            2,
            requestId = message.requestId,
            type = MessageType.BLOCKED_PLAYERS,
            payload = responses.json.encodeToString<BlockedPlayersPayload>(blocks.toPayload()),
        )
    }
}
