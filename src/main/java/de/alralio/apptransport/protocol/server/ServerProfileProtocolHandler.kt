/*
 * Routes the three server-profile message types from a connection to the profile service and wraps
 * each result in a response envelope. Every branch first asks the access guard for a permission
 * and returns the guard's unauthenticated reply when that check yields null. Reading the profile
 * needs SERVER_PROFILE_READ, while reading or changing settings needs PLUGIN_ADMIN. An update
 * decodes its JSON payload and applies the overrides. When the effective revision changed, it
 * tells every other session.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.profile.ServerProfileOverrides
import de.alralio.application.server.profile.ServerProfileService
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.ServerProfileUpdatedPayload
import de.alralio.protocol.server.UpdateServerProfilePayload

import java.util.Base64

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ServerProfileProtocolHandler(
    private val service: ServerProfileService,
    private val sessions: TransportSessionRegistry,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
) {
    /**
     * Any other message type gets the guard's fallback reply rather than an error from this
     * handler.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope? =
        when (message.type) {
            MessageType.GET_SERVER_PROFILE -> profile(connectionId, message, service)
            MessageType.GET_SERVER_PROFILE_SETTINGS -> settings(connectionId, message, service)
            MessageType.UPDATE_SERVER_PROFILE -> update(connectionId, message, service)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }

    private suspend fun profile(connectionId: String, message: ClientEnvelope, service: ServerProfileService): ServerEnvelope? {
        access.requirePermission(connectionId, message, AlraLioPermission.SERVER_PROFILE_READ) ?: return access.unauthenticated(connectionId, message)
        val profile = service.profile()
        return responses.response(message.requestId, MessageType.SERVER_PROFILE, profile.toPayload())
    }

    private suspend fun settings(connectionId: String, message: ClientEnvelope, service: ServerProfileService): ServerEnvelope? {
        // Settings use the same admin permission as updates, so any caller who may view them may
        // also change them.
        access.requirePermission(connectionId, message, AlraLioPermission.PLUGIN_ADMIN) ?: return access.unauthenticated(connectionId, message)
        return responses.response(message.requestId, MessageType.SERVER_PROFILE_SETTINGS, service.settings().toPayload())
    }

    private suspend fun update(connectionId: String, message: ClientEnvelope, service: ServerProfileService): ServerEnvelope? {
        access.requirePermission(connectionId, message, AlraLioPermission.PLUGIN_ADMIN) ?: return access.unauthenticated(connectionId, message)
        // A malformed payload makes decodeFromString throw here, before the service is touched, so
        // nothing is updated.
        val payload = json.decodeFromString<UpdateServerProfilePayload>(message.payload)
        // The revision is read before the update so it can be compared afterwards. For example, 4
        // before and 5 after triggers a broadcast, but 4 and 4 does not.
        val previousRevision = service.profile().revision
        val settings = service.update(
            ServerProfileOverrides(
                name = payload.name,
                description = payload.description,
                iconPng = payload.iconPngBase64?.let { Base64.getDecoder().decode(it) },
            ),
        )
        // Notify the other sessions only when the effective profile actually changed.
        if (settings.effective.revision != previousRevision) {
            // The requesting connection is excluded because it receives the full settings in its
            // own response.
            sessions.broadcast(
                ServerEnvelope(
                    2,
                    null,
                    MessageType.SERVER_PROFILE_UPDATED,
                    json.encodeToString(
                        ServerProfileUpdatedPayload(settings.effective.revision),
                    ),
                ),
                excludedConnectionId = connectionId,
            )
        }
        // The reply carries the post-update settings, including the new effective revision.
        return responses.response(message.requestId, MessageType.SERVER_PROFILE_SETTINGS, settings.toPayload())
    }
}
