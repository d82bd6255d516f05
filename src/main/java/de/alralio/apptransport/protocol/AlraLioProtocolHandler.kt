/*
 * Routes each incoming client envelope to a handler and turns every outcome into a ServerEnvelope
 * response. Construction builds one route table. The pairing and authentication handshake types
 * and WATCH_APP_PRESENCE are registered first, and then each ProtocolFeature adds its own routes.
 * handle() rejects envelopes whose protocol version is not 2. It also rejects disallowed types on
 * background query sessions, then dispatches the rest and maps known exceptions to wire error
 * codes. onDisconnected() passes the disconnect to the session security handler and every feature
 * before the session registry drops the connection.
 */
package de.alralio.apptransport.protocol

import de.alralio.application.blocking.PlayerBlockRejectedException
import de.alralio.application.privatemessaging.PrivateMessageRejectedException
import de.alralio.application.privatemessaging.keys.UserMessageKeyRejectedException
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authentication.DeviceAuthenticationService
import de.alralio.application.security.authorization.DeviceAuthorizationService
import de.alralio.application.security.pairing.PairingService
import de.alralio.application.subscriptions.ProSubscriptionCheckoutPendingException
import de.alralio.application.subscriptions.SubscriptionRejectedException
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.chat.ChatFeature
import de.alralio.apptransport.protocol.privatemessaging.PrivateMessagingFeature
import de.alralio.apptransport.protocol.server.ServerProfileFeature
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.SubscriptionErrorCode

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * Coordinates protocol features behind a single facade while keeping request
 * rules in their dedicated handlers.
 */
public class AlraLioProtocolHandler(
    /**
     * Server name.
     */
    serverName: String,
    /**
     * Stable installation identifier.
     */
    serverInstallationId: String = "development-server",
    /**
     * Shared pairing service.
     */
    pairingService: PairingService,
    /**
     * Shared authentication service.
     */
    deviceAuthenticationService: DeviceAuthenticationService,
    /**
     * Shared authorization service.
     */
    deviceAuthorizationService: DeviceAuthorizationService,
    /**
     * Shared transport session registry.
     */
    private val sessions: TransportSessionRegistry,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    json: Json = Json,
    playerNameResolver: (suspend (UserId) -> String?)? = null,
    pluginVersion: String? = null,
    features: List<ProtocolFeature> = emptyList(),
) : ClientMessageHandlerInterface {
    /**
     * Kept in the order given, so that route registration in init and disconnect notifications in
     * onDisconnected visit the features in the same order.
     */
    private val protocolFeatures = features.toList()
    private val responses = ProtocolResponses(json)
    /**
     * One guard is shared by the presence handler, every feature context and the dispatcher's
     * fallback, so they all apply the same session checks and error responses.
     */
    private val access = ProtocolAccessGuard(sessions, deviceAuthorizationService, diagnostics, responses)
    /**
     * Only the first ChatFeature in the list is used, and the value is null when none is supplied.
     */
    private val chat = features.filterIsInstance<ChatFeature>().firstOrNull()?.collaborators
    /**
     * Null when no PrivateMessagingFeature is supplied, which also makes sessionSecurity report
     * private message idempotency as unsupported and receive no message key service.
     */
    private val privateMessages = features.filterIsInstance<PrivateMessagingFeature>().firstOrNull()?.collaborators
    private val sessionSecurity: SessionSecurityProtocolHandler
    private val appPresenceHandler: AppPresenceProtocolHandler
    private val dispatcher: ProtocolMessageDispatcher

    init {
        // Taken from the first ServerProfileFeature, or null when the list has none.
        val serverProfileService =
            features.filterIsInstance<ServerProfileFeature>().firstOrNull()?.service
        // Without an explicit resolver, names come from the chat resolver first, then the private messaging one.
        val resolvePlayerName: suspend (UserId) -> String? = playerNameResolver ?: {
            // The private messaging resolver is tried when the chat resolver is absent or gives a
            // null player or username. With neither feature present, the lookup yields null.
            chat?.playerResolver?.invoke(it)?.username
                ?: privateMessages?.playerResolver?.invoke(it)?.username
        }
        // Built before the route table because its handle method backs five of the routes below.
        sessionSecurity = SessionSecurityProtocolHandler(
            serverName = serverName,
            serverInstallationId = serverInstallationId,
            pairing = pairingService,
            authentication = deviceAuthenticationService,
            sessions = sessions,
            diagnostics = diagnostics,
            responses = responses,
            json = json,
            serverProfileService = serverProfileService,
            playerNameResolver = resolvePlayerName,
            pluginVersion = pluginVersion,
            privateMessageIdempotencySupported = privateMessages != null,
            authorization = deviceAuthorizationService,
            messageKeys = privateMessages?.messageKeys,
        )
        appPresenceHandler = AppPresenceProtocolHandler(access, sessions, responses, json)
        // Maps each message type to at most one suspend handler that takes the connection id and
        // the envelope.
        val routes = mutableMapOf<
            MessageType,
            ProtocolRoute
            >()
        // All five handshake message types share one handler, which branches on the envelope type
        // itself.
        routes += routesFor(
            MessageType.HELLO,
            MessageType.PAIR_DEVICE_REQUEST,
            MessageType.PAIRING_PROOF,
            MessageType.AUTHENTICATE_REQUEST,
            MessageType.AUTHENTICATION_PROOF,
            handler = sessionSecurity::handle,
        )
        routes[MessageType.WATCH_APP_PRESENCE] = appPresenceHandler::handle
        val context = ProtocolFeatureContext(sessions, access, responses, json)
        // Feature routes are merged after the built-in ones, so a clash with either fails
        // construction. For example, a feature that also routes HELLO makes put return the
        // existing handler, and check throws IllegalStateException.
        protocolFeatures.forEach { feature ->
            feature.routes(context).forEach { (type, route) ->
                check(routes.put(type, route) == null) {
                    "$type is routed by more than one protocol feature"
                }
            }
        }
        // Types with no route fall through to the guard's unsupportedOrUnauthenticated response.
        dispatcher = ProtocolMessageDispatcher(routes, access::unsupportedOrUnauthenticated)
    }

    override suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // Only protocol version 2 is accepted.
        if (message.protocolVersion != 2) {
            // The rejection is recorded before the error is built, and the reply reuses the
            // client's requestId. For example, an envelope with protocolVersion 1 never reaches
            // the dispatcher and gets UNSUPPORTED_PROTOCOL_VERSION.
            access.recordRejected(
                connectionId,
                message,
                ProtocolErrorCode.UNSUPPORTED_PROTOCOL_VERSION,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
            )
            return responses.error(
                message.requestId,
                ProtocolErrorCode.UNSUPPORTED_PROTOCOL_VERSION,
            )
        }
        // A background query session may only send the types in BACKGROUND_QUERY_MESSAGE_TYPES. A
        // WATCH_APP_PRESENCE sent from such a session gets FORBIDDEN and is logged as an
        // authentication security event.
        if (sessions.isBackgroundQuerySession(connectionId) &&
            message.type !in BACKGROUND_QUERY_MESSAGE_TYPES
        ) {
            access.recordRejected(
                connectionId,
                message,
                ProtocolErrorCode.FORBIDDEN,
                DiagnosticCategory.SECURITY_AUTHENTICATION,
            )
            return responses.error(message.requestId, ProtocolErrorCode.FORBIDDEN)
        }
        // The catch order matters: the specific rejection types come first, then
        // IllegalArgumentException, and CancellationException is caught before Throwable so that
        // cancellation is rethrown and never reported as an internal error.
        return try {
            dispatcher.dispatch(connectionId, message) ?: access.unsupportedOrUnauthenticated(connectionId, message)
        } catch (exception: SecurityRejectedException) {
            // Logged at WARN under the pairing or authentication category that securityCategory
            // picks for the message type.
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.WARN,
                    securityCategory(message.type),
                    "request_rejected",
                    fields = mapOf(
                        "connectionId" to connectionId,
                        "errorCode" to exception.code.wireCode,
                        "messageType" to message.type.name,
                        "requestId" to message.requestId,
                    ),
                ),
            )
            responses.error(message.requestId, exception.code.wireCode)
        } catch (exception: SubscriptionRejectedException) {
            // Subscription rejections pass their code straight through and record no diagnostic
            // event.
            responses.error(message.requestId, exception.code)
        } catch (exception: ProSubscriptionCheckoutPendingException) {
            access.recordRejected(
                connectionId,
                message,
                SubscriptionErrorCode.PRO_SUBSCRIPTION_CHECKOUT_PENDING,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
            )
            // The retry time from the exception goes to the client, so it knows when to try the
            // checkout again.
            responses.error(
                message.requestId,
                SubscriptionErrorCode.PRO_SUBSCRIPTION_CHECKOUT_PENDING,
                exception.retryAtEpochMillis,
            )
        } catch (exception: PlayerBlockRejectedException) {
            access.recordRejected(
                connectionId,
                message,
                exception.code.wireCode,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
            )
            responses.error(message.requestId, exception.code.wireCode)
        } catch (exception: PrivateMessageRejectedException) {
            access.recordRejected(
                connectionId,
                message,
                exception.code.wireCode,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
            )
            responses.error(message.requestId, exception.code.wireCode)
        } catch (exception: UserMessageKeyRejectedException) {
            access.recordRejected(
                connectionId,
                message,
                exception.code.wireCode,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
            )
            responses.error(message.requestId, exception.code.wireCode)
        } catch (exception: IllegalArgumentException) {
            // Any IllegalArgumentException from a handler is reported as an invalid payload. The
            // log keeps only the UTF-8 byte length of the payload, not its content. For example,
            // "é" counts as 2 bytes.
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.WARN,
                    DiagnosticCategory.TRANSPORT_PROTOCOL,
                    "invalid_payload",
                    fields = mapOf(
                        "connectionId" to connectionId,
                        "messageType" to message.type.name,
                        "requestId" to message.requestId,
                        "payloadBytes" to message.payload.encodeToByteArray().size.toString(),
                        "errorType" to exception::class.simpleName.orEmpty(),
                    ),
                ),
            )
            responses.error(message.requestId, ProtocolErrorCode.INVALID_PAYLOAD)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            // Every other failure is logged at ERROR with the throwable attached, and the client
            // receives only INTERNAL_ERROR.
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.ERROR,
                    DiagnosticCategory.TRANSPORT_PROTOCOL,
                    "request_failed",
                    fields = mapOf(
                        "connectionId" to connectionId,
                        "messageType" to message.type.name,
                        "requestId" to message.requestId,
                        "errorType" to exception::class.simpleName.orEmpty(),
                    ),
                    throwable = exception,
                ),
            )
            responses.error(message.requestId, ProtocolErrorCode.INTERNAL_ERROR)
        }
    }

    /**
     * Session security and then each feature get the disconnect first. The registry entry is
     * removed last, so those steps run while the registry still holds the connection.
     */
    override fun onDisconnected(connectionId: String) {
        sessionSecurity.onDisconnected(connectionId)
        protocolFeatures.forEach { feature -> feature.onDisconnected(connectionId) }
        sessions.disconnect(connectionId)
    }

    /**
     * PAIR_DEVICE_REQUEST and PAIRING_PROOF map to SECURITY_PAIRING, and every other type, such as
     * AUTHENTICATE_REQUEST, maps to SECURITY_AUTHENTICATION.
     */
    private fun securityCategory(messageType: MessageType): DiagnosticCategory =
        when (messageType) {
            MessageType.PAIR_DEVICE_REQUEST,
            MessageType.PAIRING_PROOF,
            -> DiagnosticCategory.SECURITY_PAIRING

            else -> DiagnosticCategory.SECURITY_AUTHENTICATION
        }

    private companion object {
        /**
         * Besides HELLO and the two authentication steps, background query sessions may only
         * request the online player and since-last-login widget data. PAIR_DEVICE_REQUEST and
         * PAIRING_PROOF are not allowed.
         */
        val BACKGROUND_QUERY_MESSAGE_TYPES = setOf(
            MessageType.HELLO,
            MessageType.AUTHENTICATE_REQUEST,
            MessageType.AUTHENTICATION_PROOF,
            MessageType.GET_ONLINE_PLAYERS_WIDGET,
            MessageType.GET_ONLINE_PLAYER_NAMES,
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET,
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET_V2,
            MessageType.GET_SINCE_LAST_LOGIN_WIDGET_V3,
        )
    }
}
