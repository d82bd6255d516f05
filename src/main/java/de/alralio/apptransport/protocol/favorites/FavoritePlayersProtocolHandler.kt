/*
 * Answers favorite-player requests for one connection. Every message first passes a
 * FAVORITE_PLAYERS_MANAGE permission check, and the device that check returns names the user whose
 * favorites are read or changed. A GET reads the list. A SET decodes its payload, updates the
 * service, then reads the list again. Both reply with a FAVORITE_PLAYERS envelope that carries the
 * request's requestId and is built by one JSON-encoding helper.
 */
package de.alralio.apptransport.protocol.favorites

import de.alralio.application.favorites.FavoritePlayersService
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.favorites.FavoritePlayersPayload
import de.alralio.protocol.favorites.SetFavoritePlayerPayload

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FavoritePlayersProtocolHandler(
    private val service: FavoritePlayersService,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    suspend fun handle(
        connectionId: String,
        message: ClientEnvelope,
    ): ServerEnvelope? {
        // A null device means the check failed, so the reply is an UNAUTHENTICATED error envelope
        // that echoes the request id instead of throwing.
        val device = access.requirePermission(
            connectionId = connectionId,
            message = message,
            permission = AlraLioPermission.FAVORITE_PLAYERS_MANAGE,
        ) ?: return ServerEnvelope(
            2,
            requestId = message.requestId,
            type = MessageType.ERROR,
            payload = json.encodeToString(ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED)),
        )
        val userId = device.userId

        // Types other than the two routed ones fall through to the guard's own reply.
        return when (message.type) {
            MessageType.GET_FAVORITE_PLAYERS -> favorites(message.requestId, service, userId)
            MessageType.SET_FAVORITE_PLAYER -> setFavorite(message, service, userId)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }
    }

    private suspend fun favorites(requestId: String, service: FavoritePlayersService, userId: UserId): ServerEnvelope {
        val favorites = service.favorites(userId).map { it.value }
        return response(requestId, MessageType.FAVORITE_PLAYERS, FavoritePlayersPayload(favorites))
    }

    private suspend fun setFavorite(message: ClientEnvelope, service: FavoritePlayersService, userId: UserId): ServerEnvelope {
        // A malformed payload makes decoding throw, and nothing here catches it, so it propagates
        // out of handle.
        val payload = json.decodeFromString<SetFavoritePlayerPayload>(message.payload)
        service.setFavorite(userId, UserId(payload.playerId), payload.isFavorite)
        // The reply is the list read after the update, so it already reflects the change.
        return favorites(message.requestId, service, userId)
    }

    /**
     * Reified so that each call site resolves the serializer for its concrete payload type.
     */
    private inline fun <reified Payload> response(
        requestId: String,
        type: MessageType,
        payload: Payload,
    ): ServerEnvelope =
        ServerEnvelope(
            2,
            requestId = requestId,
            type = type,
            payload = json.encodeToString(payload),
        )
}
