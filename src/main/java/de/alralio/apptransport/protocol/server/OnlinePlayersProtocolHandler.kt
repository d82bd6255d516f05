/*
 * Answers the online-player requests of the client protocol by reading OnlinePlayersService and
 * returning a ServerEnvelope with a JSON payload. handle picks a branch by message type. Each
 * branch first checks SERVER_EVENTS_READ through ProtocolAccessGuard, then maps the service's
 * player records to wire payloads and encodes them with the Json held by ProtocolResponses. Any
 * other type is handed back to the guard's unsupportedOrUnauthenticated answer.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.OnlinePlayersService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.GetOnlinePlayerNamesPayload
import de.alralio.protocol.server.MinecraftSkinModelPayload
import de.alralio.protocol.server.OnlinePlayerNamePayload
import de.alralio.protocol.server.OnlinePlayerNamesPayload
import de.alralio.protocol.server.OnlinePlayerPayload
import de.alralio.protocol.server.OnlinePlayersPayload
import de.alralio.protocol.server.PlayerPrecipitationPayload

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OnlinePlayersProtocolHandler(
    private val service: OnlinePlayersService,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
) {
    /**
     * The two handled branches always produce an envelope, so a null result can only come from the
     * guard's fallback.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope? =
        when (message.type) {
            MessageType.GET_ONLINE_PLAYERS -> onlinePlayers(connectionId, message)
            MessageType.GET_ONLINE_PLAYER_NAMES -> onlinePlayerNames(connectionId, message)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }

    private suspend fun onlinePlayers(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // A null permission result ends the request with an UNAUTHENTICATED error that carries the
        // same requestId, so the service is never queried for a caller without SERVER_EVENTS_READ.
        access.requirePermission(
            connectionId, message, AlraLioPermission.SERVER_EVENTS_READ
        ) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)

        // The reply reuses the request's requestId so the client can pair it with its call. Enum
        // fields cross layers by constant name through valueOf: a domain constant becomes the
        // payload constant with the same name, and a name missing from the payload enum throws
        // IllegalArgumentException. A null skinModel stays null and is never looked up.
        return ServerEnvelope(
            2,
            message.requestId,
            MessageType.ONLINE_PLAYERS,
            responses.json.encodeToString(
                OnlinePlayersPayload(
                    players = service.players().map { player ->
                        OnlinePlayerPayload(
                            playerId = player.id.value,
                            playerName = player.username,
                            onlineSinceEpochMillis = player.onlineSinceEpochMillis,
                            skinIdentifier = player.skinIdentifier,
                            skinModel = player.skinModel?.let { MinecraftSkinModelPayload.valueOf(it.name) },
                            worldName = player.worldName,
                            isSleeping = player.isSleeping,
                            precipitation = PlayerPrecipitationPayload.valueOf(player.weather.precipitation.name),
                            isThundering = player.weather.isThundering,
                            isUnderground = player.isUnderground,
                        )
                    },
                ),
            ),
        )
    }

    /**
     * Sends only id and username for each player, taken from playerNames rather than players.
     */
    private suspend fun onlinePlayerNames(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        access.requirePermission(
            connectionId, message, AlraLioPermission.SERVER_EVENTS_READ
        ) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        // The decoded value is not kept. Decoding still throws when the payload does not match
        // GetOnlinePlayerNamesPayload, which ends the request after the permission check and
        // before the service is called.
        json.decodeFromString<GetOnlinePlayerNamesPayload>(message.payload)
        return ServerEnvelope(
            2,
            message.requestId,
            MessageType.ONLINE_PLAYER_NAMES,
            responses.json.encodeToString(
                OnlinePlayerNamesPayload(
                    players = service.playerNames().map { player ->
                        OnlinePlayerNamePayload(
                            playerId = player.id.value,
                            playerName = player.username,
                        )
                    },
                ),
            ),
        )
    }
}
