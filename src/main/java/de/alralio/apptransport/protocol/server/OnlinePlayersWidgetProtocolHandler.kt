/*
 * Answers online-players widget requests. It checks that the caller holds the server-events read
 * permission, loads a summary for that device's user, and maps the summary into the wire payload.
 * An authorization failure returns an UNAUTHENTICATED error before the service is ever called.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.OnlinePlayersWidgetService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.OnlinePlayersWidgetFavoritePayload
import de.alralio.protocol.server.OnlinePlayersWidgetPayload

/** Read-only online-players widget data for the caller's paired device. */
class OnlinePlayersWidgetProtocolHandler(
    private val service: OnlinePlayersWidgetService,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
) {
    /**
     * Both return paths reuse the incoming requestId, so the client can match a success or an
     * error to its request.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // Any null result from the guard becomes UNAUTHENTICATED, and the summary is fetched only
        // once a device is returned.
        val device = access.requirePermission(
            connectionId,
            message,
            AlraLioPermission.SERVER_EVENTS_READ,
        ) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        // The summary is keyed by the device owner's user id, so favorites and counts are that
        // user's view.
        val summary = service.summary(device.userId)
        // Favorites are reduced to raw id value and username, while the counts and the observation
        // timestamp are copied unchanged.
        return responses.response(
            message.requestId,
            MessageType.ONLINE_PLAYERS_WIDGET,
            OnlinePlayersWidgetPayload(
                onlinePlayerCount = summary.onlinePlayerCount,
                maxPlayerCount = summary.maxPlayerCount,
                favoritesTotal = summary.favoritesTotal,
                favoritesOnline = summary.favoritesOnline.map { favorite ->
                    OnlinePlayersWidgetFavoritePayload(favorite.id.value, favorite.username)
                },
                observedAtEpochMillis = summary.observedAtEpochMillis,
            ),
        )
    }
}
