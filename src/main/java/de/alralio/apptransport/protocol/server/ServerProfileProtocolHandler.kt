/*
 * Routes the three server-profile message types from a connection to the profile service and wraps
 * each result in a response envelope. Every branch first asks the access guard for a permission
 * and returns the guard's unauthenticated reply when that check yields null. Reading the profile
 * needs SERVER_PROFILE_READ, while reading or changing settings needs PLUGIN_ADMIN. An update
 * decodes its JSON payload and applies the overrides. When the effective revision changed, it
 * tells every other session.
 *
 * Converts the application's server profile models into their wire payloads. Optional PNG icon
 * bytes become text through the standard Base64 encoder. The settings payload nests the converted
 * defaults, copies the overrides, and takes the effective profile's revision. All three converters
 * are private, so only code in this file can call them.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.profile.EffectiveServerProfile
import de.alralio.application.server.profile.ServerProfileContent
import de.alralio.application.server.profile.ServerProfileOverrides
import de.alralio.application.server.profile.ServerProfileService
import de.alralio.application.server.profile.ServerProfileSettings
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.ServerProfileContentPayload
import de.alralio.protocol.server.ServerProfileOverridesPayload
import de.alralio.protocol.server.ServerProfilePayload
import de.alralio.protocol.server.ServerProfileSettingsPayload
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
                excludingConnectionId = connectionId,
            )
        }
        // The reply carries the post-update settings, including the new effective revision.
        return responses.response(message.requestId, MessageType.SERVER_PROFILE_SETTINGS, settings.toPayload())
    }
}

/**
 * Copies the effective content fields and revision into one flat payload. A missing icon stays
 * null rather than being encoded.
 */
private fun EffectiveServerProfile.toPayload(): ServerProfilePayload =
    ServerProfilePayload(
        name = content.name,
        description = content.description,
        iconPngBase64 = content.iconPng?.let { Base64.getEncoder().encodeToString(it) },
        revision = revision,
    )

/**
 * The revision comes from the effective profile, not from the defaults or overrides. Override
 * fields are copied as they are, and the icon is Base64-encoded only when present.
 */
private fun ServerProfileSettings.toPayload(): ServerProfileSettingsPayload =
    ServerProfileSettingsPayload(
        defaults = defaults.toPayload(),
        overrides = ServerProfileOverridesPayload(
            name = overrides.name,
            description = overrides.description,
            iconPngBase64 = overrides.iconPng?.let { Base64.getEncoder().encodeToString(it) },
        ),
        effectiveRevision = effective.revision,
    )

/**
 * Maps the same fields as the effective profile but without a revision; this is the form used for
 * the defaults.
 */
private fun ServerProfileContent.toPayload(): ServerProfileContentPayload =
    ServerProfileContentPayload(
        name = name,
        description = description,
        iconPngBase64 = iconPng?.let { Base64.getEncoder().encodeToString(it) },
    )
