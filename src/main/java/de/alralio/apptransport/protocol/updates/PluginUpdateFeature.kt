/*
 * Exposes plugin update handling to the protocol layer. When asked for routes, it builds one
 * handler from the update provider plus the context's access guard and JSON codec. It then maps
 * five message types onto that handler's handle method.
 */
package de.alralio.apptransport.protocol.updates

import de.alralio.application.updates.PluginUpdateProviderInterface
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

/**
 * Registers message handlers for the plugin update protocol.
 */
public class PluginUpdateFeature(
    private val provider: PluginUpdateProviderInterface,
) : ProtocolFeature() {

    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope?> {
        val handler = PluginUpdateProtocolHandler(
            provider = provider,
            access = context.access,
            json = context.json,
        )
        // All five types share one handler instance, so the handler's own dispatch on message type
        // decides which provider call runs.
        return routesFor(
            types = arrayOf(
                MessageType.GET_PLUGIN_UPDATE_STATUS,
                MessageType.CHECK_PLUGIN_UPDATE,
                MessageType.DOWNLOAD_PLUGIN_UPDATE,
                MessageType.RESTART_SERVER,
                MessageType.GET_PLUGIN_RELEASE_HISTORY,
            ),
            handler = handler::handle,
        )
    }
}
