/*
 * Exposes the notification-preference operations to the protocol layer by routing four message
 * types to a single handler. That handler is built from the feature's service plus the access
 * guard and Json taken from the feature context.
 */
package de.alralio.apptransport.protocol.notifications

import de.alralio.application.notifications.preferences.NotificationPreferencesService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class NotificationPreferencesFeature(
    private val service: NotificationPreferencesService,
) : ProtocolFeature() {
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?> {
        // A new handler is built on each routes call and shared by all four message types, so its
        // handle method must tell them apart itself.
        val handler = NotificationPreferencesProtocolHandler(service, context.access, context.json)
        return routesFor(
            MessageType.GET_NOTIFICATION_PREFERENCES,
            MessageType.UPDATE_NOTIFICATION_PREFERENCES,
            MessageType.GET_NOTIFICATION_PLAYERS,
            MessageType.UPDATE_PLAYER_NOTIFICATION_PREFERENCES,
            handler = handler::handle,
        )
    }
}
