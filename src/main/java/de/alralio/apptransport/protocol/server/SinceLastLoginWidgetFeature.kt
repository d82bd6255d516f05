/*
 * Exposes the since-last-login widget to the protocol layer under three message types. A call to
 * routes builds one handler from the constructor's services plus the context's access and json.
 * All three versions are mapped to the same lambda.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.favorites.FavoritePlayersService
import de.alralio.application.server.metrics.SinceLastLoginWidgetServiceInterface
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

/**
 * Both services are held for the feature's lifetime and shared by every handler that routes
 * creates.
 */
class SinceLastLoginWidgetFeature(
    private val widgetService: SinceLastLoginWidgetServiceInterface,
    private val favoritePlayersService: FavoritePlayersService,
) : ProtocolFeature() {
    override fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        // Every call to routes creates a new handler bound to the access and json of that call's
        // context.
        val handler = SinceLastLoginWidgetProtocolHandler(
            widgetService = widgetService,
            favoritePlayersService = favoritePlayersService,
            access = context.access,
            json = context.json,
        )
        // The route does not tell the versions apart: every version passes the user id and
        // envelope unchanged to handler.handle.
        return routesFor(
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET,
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET_V2,
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET_V3,
        ) { userId, envelope -> handler.handle(userId, envelope) }
    }
}
