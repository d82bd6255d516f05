/*
 * Handles a request that sets or clears a connection's push target. It resolves the authenticated
 * device, decodes the payload, then either registers a provider and token with the registration
 * service or disables the device's target. It replies with a PUSH_TARGET_SET envelope that echoes
 * the request id, enabled flag and provider.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.security.devices.PushProvider
import de.alralio.application.security.devices.PushTargetEnvironment
import de.alralio.application.security.devices.PushTargetRegistrationService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.security.PushTargetSetPayload
import de.alralio.protocol.security.SetPushTargetPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DeviceProtocolHandler internal constructor(
    private val registration: PushTargetRegistrationService,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
) {
    suspend fun handle(
        connectionId: String,
        message: ClientEnvelope,
    ): ServerEnvelope {
        // An unauthenticated connection gets the guard's reply before its payload is decoded.
        val device = access.authenticatedDevice(connectionId)
            ?: return access.unauthenticated(connectionId, message)
        val payload = json.decodeFromString<SetPushTargetPayload>(message.payload)
        if (payload.enabled) {
            // When enabled, a missing provider or token fails `requireNotNull`. Provider and
            // environment are mapped by enum name, so `valueOf` throws on a name the application
            // enum lacks.
            registration.register(
                authenticatedDevice = device,
                provider = PushProvider.valueOf(requireNotNull(payload.provider).name),
                token = requireNotNull(payload.token),
                apnsEnvironment = payload.apnsEnvironment?.let { PushTargetEnvironment.valueOf(it.name) },
            )
        } else {
            registration.disable(device)
        }
        return ServerEnvelope(
            protocolVersion = 2,
            requestId = message.requestId,
            type = MessageType.PUSH_TARGET_SET,
            payload = responses.json.encodeToString(PushTargetSetPayload(payload.enabled, payload.provider)),
        )
    }
}
