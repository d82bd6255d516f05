/*
 * Answers GET_SERVER_EVENTS with one page of stored server events. handle checks the
 * SERVER_EVENTS_READ permission, turns the request into a ServerEventFilter and asks the query
 * service for the page. The viewer's user id goes into the filter, so events meant for a limited
 * audience reach only that audience. Each event is rendered in the locale of the requesting
 * connection. Events about players the viewer blocks are treated as in the live SERVER_EVENT push:
 * custom alerts are left out and every other event is masked.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.blocking.BlockedContent
import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.localization.MinecraftTranslations
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.events.ServerEventFilter
import de.alralio.application.server.events.ServerEventQueryService
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.GetServerEventsPayload
import de.alralio.protocol.server.ServerEventsPagePayload
import kotlinx.serialization.json.Json

internal class ServerEventsProtocolHandler(
    private val events: ServerEventQueryService,
    private val audience: TransportSessionRegistry,
    translations: MinecraftTranslations,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
    private val blocks: PlayerBlockPolicy,
) {
    private val mapper = ServerEventPayloadMapper(translations)

    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val device = access.requirePermission(connectionId, message, AlraLioPermission.SERVER_EVENTS_READ)
            ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        if (message.type != MessageType.GET_SERVER_EVENTS) return access.unsupportedOrUnauthenticated(connectionId, message)
        val request = json.decodeFromString<GetServerEventsPayload>(message.payload)
        // An unknown type name makes valueOf throw IllegalArgumentException, which the caller
        // reports as an invalid payload. Limits on players, query and page size are checked by the
        // query service.
        val cursor = request.cursor?.let(events::decodeCursor)
        val page = events.page(
            ServerEventFilter(
                types = request.eventTypes.mapTo(mutableSetOf()) { ServerEventType.valueOf(it) },
                playerId = request.playerId?.let(::UserId),
                playerIds = request.playerIds.mapTo(mutableSetOf()) { UserId(it) },
                query = request.query,
                worldName = request.worldName,
                fromEpochMillis = request.fromEpochMillis,
                toEpochMillis = request.toEpochMillis,
                afterOccurredAtEpochMillis = cursor?.occurredAtEpochMillis,
                afterId = cursor?.id,
                limit = request.limit,
                viewerUserId = device.userId,
            ),
        )
        // Each player is looked up once per page, however many of their events it holds.
        val blockedPlayers = page.events.mapNotNull { it.playerId }.toSet()
            .filterTo(mutableSetOf()) { blocks.hasBlocked(device.userId, it) }
        val locale = audience.clientLocale(connectionId)
        return responses.response(
            message.requestId,
            MessageType.SERVER_EVENTS_PAGE,
            ServerEventsPagePayload(
                events = page.events
                    .filterNot { it.playerId in blockedPlayers && it.type == ServerEventType.CUSTOM_ALERT }
                    .map { event ->
                        mapper.payload(
                            event.takeUnless { it.playerId in blockedPlayers } ?: BlockedContent.maskEvent(event),
                            locale,
                        )
                    },
                nextCursor = page.nextCursor,
                hasMore = page.hasMore,
            ),
        )
    }
}
