/*
 * Sets up the server's WebSocket endpoint. It checks the limits, builds one shared connection
 * handler from the rate-limit and timeout settings, installs the WebSockets plugin, and routes
 * each socket through a connection-count gate. All sockets share one semaphore sized to the
 * connection limit. A socket either gets a permit, runs the handler and gives the permit back when
 * it ends, or is closed at once without reaching the handler.
 */
package de.alralio.apptransport.ktor

import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ClientMessageHandlerInterface
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.seconds

/**
 * Installs the WebSockets plugin and mounts the AlraLio endpoint at
 * `/alralio`, limiting the number of concurrent connections.
 */
fun Application.alraLioWebSocketModule(
    maxFrameBytes: Int,
    messageHandler: ClientMessageHandlerInterface,
    maxQueuedMessagesPerSession: Int = 256,
    maxConnections: Int = 500,
    handshakeTimeoutMillis: Long = 10_000L,
    authenticatedMessagesPerSecond: Int = 20,
    unauthenticatedMessagesPerSecond: Int = 5,
    authenticatedBurstCapacity: Int = 60,
    unauthenticatedBurstCapacity: Int = 40,
    rateLimitDisconnectAfter: Int = 3,
    sessions: TransportSessionRegistry =
        TransportSessionRegistry(maxQueuedMessagesPerSession = maxQueuedMessagesPerSession),
    diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    json: Json = Json
) {
    require(maxConnections > 0) { "Maximum connections must be positive." }
    require(handshakeTimeoutMillis > 0) { "Handshake timeout must be positive." }
    // Each open socket holds one permit. tryAcquire never suspends, so with the default limit of
    // 500 the 501st concurrent socket is refused rather than queued.
    val connectionSlots = Semaphore(maxConnections)
    val handler = KtorWebSocketConnectionHandler(
        messageHandler = messageHandler,
        sessions = sessions,
        diagnostics = diagnostics,
        json = json,
        handshakeTimeoutMillis = handshakeTimeoutMillis,
        authenticatedMessagesPerSecond = authenticatedMessagesPerSecond,
        unauthenticatedMessagesPerSecond = unauthenticatedMessagesPerSecond,
        authenticatedBurstCapacity = authenticatedBurstCapacity,
        unauthenticatedBurstCapacity = unauthenticatedBurstCapacity,
        rateLimitDisconnectAfter = rateLimitDisconnectAfter
    )

    // Pings go out every 20 seconds, and a connection that stays silent for 40 seconds is dropped.
    // Incoming frames are capped at maxFrameBytes.
    install(WebSockets) {
        pingPeriodMillis = 20.seconds.inWholeMilliseconds
        timeoutMillis = 40.seconds.inWholeMilliseconds
        this.maxFrameSize = maxFrameBytes.toLong()
    }

    routing {
        webSocket("/alralio") {
            if (!connectionSlots.tryAcquire()) {
                diagnostics.record(
                    DiagnosticEvent(
                        DiagnosticsLevel.WARN,
                        DiagnosticCategory.TRANSPORT_CONNECTION,
                        "connection_limit_rejected",
                        fields = mapOf("maxConnections" to maxConnections.toString())
                    )
                )
                // A refused socket is closed with TRY_AGAIN_LATER and returns before the try
                // block, so it never releases a permit it did not acquire.
                close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Connection limit reached."))
                return@webSocket
            }
            try {
                handler.handle(this)
            } finally {
                // The release sits in finally so the permit comes back whether the handler
                // returns, throws or is cancelled. Without it, each failure would permanently
                // shrink the connection limit.
                connectionSlots.release()
            }
        }
    }
}
