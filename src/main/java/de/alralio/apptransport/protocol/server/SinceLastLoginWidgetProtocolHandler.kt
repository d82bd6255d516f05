/*
 * Answers the three versions of the since-last-login widget request. handle checks the
 * server-events read permission, loads the favorites of the device's user and asks the widget
 * service for the version the request names: the plain build, the one with block highlights (V2)
 * or the one with PvP kills (V3). The reply has the widget type that matches the request's version
 * and carries the result mapped by SinceLastLoginWidgetPayloadMapper.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.favorites.FavoritePlayersService
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.metrics.SinceLastLoginWidgetServiceInterface
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.domain.metrics.FactCategory
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.metrics.GetSinceLastLoginWidgetPayload
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class SinceLastLoginWidgetProtocolHandler(
    private val widgetService: SinceLastLoginWidgetServiceInterface,
    private val favoritePlayersService: FavoritePlayersService,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val device = access.requirePermission(connectionId, message, AlraLioPermission.SERVER_EVENTS_READ)
            ?: return response(message.requestId, MessageType.ERROR, ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED))
        val request = json.decodeFromString<GetSinceLastLoginWidgetPayload>(message.payload)
        // An unknown category name makes valueOf throw IllegalArgumentException, which the caller
        // reports as an invalid payload.
        val lastShownCategory = request.lastShownCategory?.let { FactCategory.valueOf(it) }
        val favorites = favoritePlayersService.favorites(device.userId)
        val (replyType, result) = when (message.type) {
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET -> MessageType.SINCE_LAST_LOGIN_WIDGET to
                widgetService.build(device.userId, favorites, lastShownCategory)
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET_V2 -> MessageType.SINCE_LAST_LOGIN_WIDGET_V2 to
                widgetService.buildWithBlockHighlights(device.userId, favorites, lastShownCategory)
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET_V3 -> MessageType.SINCE_LAST_LOGIN_WIDGET_V3 to
                widgetService.buildWithPvpKills(device.userId, favorites, lastShownCategory)
            else -> return access.unsupportedOrUnauthenticated(connectionId, message)
        }
        return response(message.requestId, replyType, result.toPayload())
    }

    /**
     * Every envelope carries protocol version 2 and echoes the request id.
     */
    private inline fun <reified Payload> response(requestId: String, type: MessageType, payload: Payload) =
        ServerEnvelope(
            protocolVersion = 2,
            requestId = requestId,
            type = type,
            payload = json.encodeToString(payload),
        )
}
