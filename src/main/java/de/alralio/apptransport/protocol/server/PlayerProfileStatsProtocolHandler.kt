/*
 * Answers player profile stats requests. A request is first checked for the server events read
 * permission, its payload is then decoded into a player id, and the stats service is queried for
 * that id. The result is copied field by field into a PLAYER_PROFILE_STATS response under the
 * caller's request id. Requests of any other type are passed back to the access guard.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.events.PlayerProfileStatsService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.GetPlayerProfileStatsPayload
import de.alralio.protocol.server.PlayerProfileStatsPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class PlayerProfileStatsProtocolHandler(
    private val service: PlayerProfileStatsService,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
) {
    /**
     * Only GET_PLAYER_PROFILE_STATS is served here, and every other type gets the access guard's
     * unsupported-or-unauthenticated reply.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope = when (message.type) {
        MessageType.GET_PLAYER_PROFILE_STATS -> playerProfileStats(connectionId, message)
        else -> access.unsupportedOrUnauthenticated(connectionId, message)
    }

    private suspend fun playerProfileStats(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // A null result from the permission check ends the request before the payload is decoded
        // or the service is called, answering UNAUTHENTICATED under the same request id.
        access.requirePermission(
            connectionId,
            message,
            AlraLioPermission.SERVER_EVENTS_READ,
        ) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        // Decoding uses the shared Json configuration from the context. A malformed payload makes
        // decodeFromString throw, and nothing in this method catches the exception.
        val request = json.decodeFromString<GetPlayerProfileStatsPayload>(message.payload)
        val stats = service.stats(UserId(request.playerId))
        // The service result's playerId is unwrapped to its raw value, while the time window and
        // all counters are copied as they are.
        return responses.response(
            requestId = message.requestId,
            type = MessageType.PLAYER_PROFILE_STATS,
            payload = PlayerProfileStatsPayload(
                playerId = stats.playerId.value,
                fromEpochMillis = stats.fromEpochMillis,
                toEpochMillis = stats.toEpochMillis,
                joinCount = stats.joinCount,
                recordedPlaytimeMillis = stats.recordedPlaytimeMillis,
                deathCount = stats.deathCount,
                playerKillCount = stats.playerKillCount,
                blocksBrokenCount = stats.blocksBrokenCount,
                blocksPlacedCount = stats.blocksPlacedCount,
            ),
        )
    }
}
