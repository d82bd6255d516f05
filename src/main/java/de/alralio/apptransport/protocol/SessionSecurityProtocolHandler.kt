/*
 * Handles the messages a connection sends before it is trusted: hello, the two-step pairing
 * exchange and the two-step authentication exchange. handle routes each envelope by type to a
 * private step. Each step decodes the JSON payload, calls the pairing or authentication service,
 * updates the session registry and replies through ProtocolResponses. Authentication spans two
 * messages, so the session kind asked for in the request step is held per connection until the
 * proof step consumes it or onDisconnected drops it. Both completion steps may register a user
 * message key and look up a player name before replying.
 */
package de.alralio.apptransport.protocol

import de.alralio.application.privatemessaging.keys.UserMessageKeyService
import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authentication.AuthenticatedDevice
import de.alralio.application.security.authentication.DeviceAuthenticationService
import de.alralio.application.security.authorization.DeviceAuthorizationService
import de.alralio.application.security.devices.DeviceEncryptionKey
import de.alralio.application.security.pairing.PairingService
import de.alralio.application.server.profile.ServerProfileService
import de.alralio.apptransport.connection.TransportSessionKind
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.HelloAckPayload
import de.alralio.protocol.HelloPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.security.AuthenticateRequestPayload
import de.alralio.protocol.security.AuthenticatedPayload
import de.alralio.protocol.security.AuthenticationChallengePayload
import de.alralio.protocol.security.AuthenticationProofPayload
import de.alralio.protocol.security.PairDeviceRequestPayload
import de.alralio.protocol.security.PairingChallengePayload
import de.alralio.protocol.security.PairingCompletePayload
import de.alralio.protocol.security.PairingProofPayload
import de.alralio.protocol.security.SessionKindPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns first-contact and authentication transitions that create a transport session.
 */
class SessionSecurityProtocolHandler(
    private val serverName: String,
    private val serverInstallationId: String,
    private val pairing: PairingService,
    private val authentication: DeviceAuthenticationService,
    private val sessions: TransportSessionRegistry,
    private val diagnostics: DiagnosticsLoggerInterface,
    private val responses: ProtocolResponses,
    private val json: Json,
    private val serverProfileService: ServerProfileService? = null,
    private val playerNameResolver: (suspend (UserId) -> String?)? = null,
    private val pluginVersion: String? = null,
    private val privateMessageIdempotencySupported: Boolean = false,
    private val authorization: DeviceAuthorizationService,
    private val messageKeys: UserMessageKeyService? = null,
) {
    /**
     * Session kind from AUTHENTICATE_REQUEST, keyed by connection id and removed by the proof step
     * or on disconnect. A concurrent map lets steps for different connections read and write it
     * without extra locking.
     */
    private val requestedSessionKinds = ConcurrentHashMap<String, TransportSessionKind>()

    /**
     * Any other message type throws IllegalStateException through error, so callers must route
     * only these five types here.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope = when (message.type) {
        MessageType.HELLO -> hello(connectionId, message)
        MessageType.PAIR_DEVICE_REQUEST -> beginPairing(connectionId, message)
        MessageType.PAIRING_PROOF -> completePairing(connectionId, message)
        MessageType.AUTHENTICATE_REQUEST -> beginAuthentication(connectionId, message)
        MessageType.AUTHENTICATION_PROOF -> completeAuthentication(connectionId, message)
        else -> error("Unsupported session-security message: ${message.type}")
    }

    private suspend fun hello(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // The client locale is stored on the session before the reply is built, so later responses
        // for this connection can use it.
        val hello = json.decodeFromString<HelloPayload>(message.payload)
        sessions.setClientLocale(connectionId, hello.locale)
        // With no profile service, or a profile without a name, the reply falls back to the
        // constructor's serverName and sends a null revision.
        val profile = serverProfileService?.profile()
        return responses.response(
            message.requestId,
            MessageType.HELLO_ACK,
            HelloAckPayload(
                profile?.content?.name ?: serverName,
                serverInstallationId,
                profile?.revision,
                pluginVersion,
                privateMessageIdempotencySupported,
            ),
        )
    }

    private suspend fun beginPairing(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val request = json.decodeFromString<PairDeviceRequestPayload>(message.payload)
        // The challenge expiry is sent to the client as epoch milliseconds.
        val challenge = pairing.begin(
            connectionId,
            request.pairingSecret,
            request.deviceName,
            request.devicePublicKey,
            request.encryptionKey(),
        )
        return responses.response(
            message.requestId,
            MessageType.PAIRING_CHALLENGE,
            PairingChallengePayload(challenge.attemptId, challenge.challenge, challenge.expiresAt.toEpochMilli()),
        )
    }

    private suspend fun completePairing(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val proof = json.decodeFromString<PairingProofPayload>(message.payload)
        // pairing.complete yields the device. The key is registered before the session is
        // authenticated. The approval flag goes both to the registry and into the reply, so the
        // client learns whether the device still awaits approval.
        val device = pairing.complete(connectionId, proof.attemptId, proof.signature)
        registerMessageKey(device, proof.userMessagePublicKey)
        val approved = pairing.isApproved(device.deviceId)
        sessions.authenticate(connectionId, device, approved = approved)
        val resolvedName = resolvePlayerName(device.userId)
        return responses.response(
            message.requestId,
            MessageType.PAIRING_COMPLETE,
            PairingCompletePayload(device.deviceId, device.userId.value, device.role.name, approved, resolvedName),
        )
    }

    private suspend fun beginAuthentication(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val request = json.decodeFromString<AuthenticateRequestPayload>(message.payload)
        // This when is exhaustive, so a new SessionKindPayload value will not compile until it is
        // mapped here.
        val kind = when (request.sessionKind) {
            SessionKindPayload.APP -> TransportSessionKind.APP
            SessionKindPayload.BACKGROUND_QUERY -> TransportSessionKind.BACKGROUND_QUERY
        }
        val current = sessions.sessionKind(connectionId)
        // A null current kind means the connection has no session yet, and any kind is allowed. A
        // connection already bound as APP that asks for BACKGROUND_QUERY is rejected with
        // FORBIDDEN before any challenge is issued.
        if (current != null && current != kind) throw SecurityRejectedException(SecurityErrorCode.FORBIDDEN)
        val challenge = authentication.begin(connectionId, request.deviceId)
        // This is stored only after begin returns, so a failed begin leaves no entry. A repeated
        // request overwrites the earlier kind.
        requestedSessionKinds[connectionId] = kind
        return responses.response(
            message.requestId,
            MessageType.AUTHENTICATION_CHALLENGE,
            AuthenticationChallengePayload(challenge.attemptId, challenge.challenge, challenge.expiresAt.toEpochMilli()),
        )
    }

    private suspend fun completeAuthentication(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val proof = json.decodeFromString<AuthenticationProofPayload>(message.payload)
        val device = authentication.complete(connectionId, proof.attemptId, proof.signature)
        // If complete throws, this removal never runs, and the entry stays until a later proof or
        // onDisconnected.
        val requestedKind = requestedSessionKinds.remove(connectionId)
        // Precedence is the existing session kind, then the requested kind, then APP. For example,
        // a proof on a fresh connection with no stored request becomes an APP session.
        val kind = sessions.sessionKind(connectionId) ?: requestedKind ?: TransportSessionKind.APP
        // Only APP sessions register a message key. Background query sessions skip it even when a
        // key is sent.
        if (kind == TransportSessionKind.APP) registerMessageKey(device, proof.userMessagePublicKey)
        sessions.authenticate(connectionId, device, sessionKind = kind)
        val resolvedName = resolvePlayerName(device.userId)
        // The event is recorded only after the proof was accepted and the session authenticated,
        // since any earlier throw skips it.
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.INFO,
                category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                name = "device_authenticated",
                fields = mapOf("connectionId" to connectionId, "deviceId" to device.deviceId, "userId" to device.userId.value, "sessionKind" to kind.name),
            ),
        )
        return responses.response(
            message.requestId,
            MessageType.AUTHENTICATED,
            AuthenticatedPayload(device.deviceId, device.userId.value, device.role.name, resolvedName),
        )
    }

    /**
     * Only the pending requested kind is cleared here. The session registry is left untouched.
     */
    fun onDisconnected(connectionId: String) {
        requestedSessionKinds.remove(connectionId)
    }

    private suspend fun registerMessageKey(device: AuthenticatedDevice, publicKey: String?) {
        // Registration is silently skipped when no key service is configured or the client sent no
        // key.
        val service = messageKeys ?: return
        if (publicKey == null) return
        val approved = try {
            authorization.requireApprovedDevice(device)
        } catch (rejected: SecurityRejectedException) {
            // A device still pending approval skips registration without failing pairing or
            // authentication. Any other rejection propagates and aborts the step before the
            // session is authenticated.
            if (rejected.code == SecurityErrorCode.DEVICE_PENDING_APPROVAL) return
            throw rejected
        }
        // The key is registered against the device returned by the approval check, not the one
        // passed in.
        service.registerOnConnection(approved, publicKey)
    }

    /**
     * Bundles the payload's encryption key id and public key for pairing.begin.
     */
    private fun PairDeviceRequestPayload.encryptionKey() = DeviceEncryptionKey(
        deviceEncryptionKeyId,
        deviceEncryptionPublicKey,
    )

    /**
     * The name lookup is best effort. A missing resolver, a null or blank result, or any exception
     * all yield null, so the reply is still sent. Cancellation is rethrown so it keeps propagating
     * instead of being swallowed.
     */
    private suspend fun resolvePlayerName(userId: UserId): String? = try {
        playerNameResolver?.invoke(userId)?.takeIf(String::isNotBlank)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }
}
