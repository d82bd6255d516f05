/*
 * Assembles a AlraLioServer from transport settings, a TLS server identity, a client message
 * handler and chat dependencies. The short create overload loads or creates the identity through
 * the provider and then delegates to the full overload. The full overload builds a Ktor secure
 * WebSocket transport and pairs it with a chat service.
 */
package de.alralio.bootstrap

import de.alralio.application.chat.ChatApplicationService
import de.alralio.application.chat.ChatRepositoryInterface
import de.alralio.application.chat.ClientSessionsInterface
import de.alralio.application.chat.GlobalChatInterface
import de.alralio.apptransport.TransportConfiguration
import de.alralio.apptransport.TransportServerInterface
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.ktor.KtorWssTransportServer
import de.alralio.apptransport.protocol.ClientMessageHandlerInterface
import de.alralio.identity.tls.ServerIdentity
import de.alralio.identity.tls.ServerIdentityProviderInterface
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger

/**
 * sessions may stay null and is passed unchanged to the transport. diagnostics defaults to the
 * no-op logger.
 */
class AlraLioServerFactory(
    private val transportConfiguration: TransportConfiguration,
    private val identityProvider: ServerIdentityProviderInterface,
    private val messageHandler: ClientMessageHandlerInterface,
    private val sessions: TransportSessionRegistry? = null,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val logEngineDetails: Boolean = true
) {
    /**
     * The provider's loadOrCreate runs on every call, and the factory's own diagnostics logger is
     * used.
     */
    fun create(
        chatRepository: ChatRepositoryInterface,
        clientSessions: ClientSessionsInterface,
        globalChat: GlobalChatInterface,
        chatService: ChatApplicationService? = null
    ): AlraLioServer {
        return create(identityProvider.loadOrCreate(), chatRepository, clientSessions, globalChat, chatService, diagnostics)
    }

    /**
     * A caller-supplied diagnostics logger here overrides the factory's one for both the transport
     * and a newly built chat service.
     */
    fun create(
        identity: ServerIdentity,
        chatRepository: ChatRepositoryInterface,
        clientSessions: ClientSessionsInterface,
        globalChat: GlobalChatInterface,
        chatService: ChatApplicationService? = null,
        diagnostics: DiagnosticsLoggerInterface = this.diagnostics
    ): AlraLioServer {
        // A new transport is built on each call, so every returned server owns its own transport.
        val transport: TransportServerInterface = KtorWssTransportServer(transportConfiguration, identity, messageHandler, sessions, diagnostics, logEngineDetails = logEngineDetails)
        // chatRepository, clientSessions and globalChat are used only when no chatService is
        // given.
        val svc = chatService ?: ChatApplicationService(chatRepository, clientSessions, globalChat, diagnostics = diagnostics)
        return AlraLioServer(transport, svc)
    }
}
