/*
 * Answers an app-presence watch request. The connection must hold the APP_PRESENCE_READ
 * permission; the JSON payload is then decoded into a watch request and handed to the session
 * registry for that connection. The registry's presence result is serialized into a version-2
 * APP_PRESENCE envelope that echoes the request id.
 */
package de.alralio.apptransport.protocol

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.presence.AppPresencePayload
import de.alralio.protocol.presence.WatchAppPresencePayload
import kotlinx.serialization.json.Json

class AppPresenceProtocolHandler(
    private val access: ProtocolAccessGuard,
    private val sessions: TransportSessionRegistry,
    private val responses: ProtocolResponses,
    private val json: Json,
) {
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // Any null from the guard ends the request with an UNAUTHENTICATED error carrying the same
        // requestId.
        access.requirePermission(connectionId, message, AlraLioPermission.APP_PRESENCE_READ)
            ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        // A malformed payload makes decodeFromString throw, and nothing here catches it, so the
        // exception reaches the caller.
        val payload = json.decodeFromString<WatchAppPresencePayload>(message.payload)
        return ServerEnvelope(
            protocolVersion = 2,
            requestId = message.requestId,
            type = MessageType.APP_PRESENCE,
            payload = responses.json.encodeToString<AppPresencePayload>(sessions.watchAppPresence(connectionId, payload)),
        )
    }
}
