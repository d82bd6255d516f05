/*
 * Routes server event list requests to a ServerEventsProtocolHandler. It passes along the query
 * service, the translations used for localized text and a player block policy. The last two fall
 * back to their no-op defaults when no value is supplied.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.localization.MinecraftTranslations
import de.alralio.application.server.events.ServerEventQueryService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.MessageType

class ServerEventsFeature(
    private val events: ServerEventQueryService,
    private val translations: MinecraftTranslations = MinecraftTranslations.None,
    private val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
) : ProtocolFeature() {
    /**
     * Unlike the other features here, this handler also receives the context's sessions, which are
     * passed in as its audience. It also gets the access guard, the responses and the Json codec
     * from the context.
     */
    override fun routes(context: ProtocolFeatureContext) = routesFor(
        MessageType.GET_SERVER_EVENTS,
        handler = ServerEventsProtocolHandler(
            events = events,
            audience = context.sessions,
            translations = translations,
            access = context.access,
            responses = context.responses,
            json = context.json,
            blocks = blocks,
        )::handle,
    )
}
