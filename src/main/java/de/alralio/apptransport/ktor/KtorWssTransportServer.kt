/*
 * Runs a TLS WebSocket server on an embedded Netty engine with a lifecycle that can be restarted.
 * start builds the engine from the transport configuration and the server identity, installs the
 * WebSocket module with the configured limits and message handler, and keeps the running engine.
 * stop shuts that engine down with the configured grace period and timeout, then clears it so
 * start can be called again. Both methods lock on the instance, record a lifecycle diagnostic
 * event on success or failure, and rethrow any failure to the caller.
 */
package de.alralio.apptransport.ktor

import de.alralio.apptransport.TransportConfiguration
import de.alralio.apptransport.TransportServerInterface
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ClientMessageHandlerInterface
import de.alralio.identity.tls.ServerIdentity
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.serialization.json.Json
import org.slf4j.helpers.NOPLogger

/**
 * When no session registry is passed in, the module builds its own registry, bounded by the
 * per-session queue limit from the configuration.
 */
class KtorWssTransportServer(
    private val configuration: TransportConfiguration,
    private val identity: ServerIdentity,
    private val messageHandler: ClientMessageHandlerInterface,
    private val sessions: TransportSessionRegistry? = null,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val json: Json = Json {
        /**
         * With ignoreUnknownKeys off, decoding a message that has a field the target type lacks
         * throws instead of skipping it; with explicitNulls off, null properties are left out when
         * encoding.
         */
        ignoreUnknownKeys = false
        explicitNulls = false
        encodeDefaults = true
    },
    private val logEngineDetails: Boolean = true,
) : TransportServerInterface {
    // Holds a value only while the server is running; start sets it and stop clears it.
    private var engine: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? =
        null

    override fun start() { synchronized(this) {
        // Throws IllegalStateException when the server is already running, so a second start never
        // binds a second engine.
        check(engine == null) { "The WSS transport is already running." }
        try {
            val started = embeddedServer(
                Netty,
                environment = applicationEnvironment {
                    // When engine logging is disabled, the environment gets a logger that discards
                    // everything, which silences Ktor and Netty output; diagnostics events are
                    // still recorded.
                    if (!logEngineDetails) {
                        log = NOPLogger.NOP_LOGGER
                    }
                },
                configure = {
                    enableHttp2 = false
                    enableH2c = false

                    // Passwords are handed out as copies so the identity's arrays stay untouched.
                    sslConnector(
                        keyStore = identity.keyStore,
                        keyAlias = identity.keyAlias,
                        keyStorePassword = { identity.keyStorePassword.copyOf() },
                        privateKeyPassword = { identity.privateKeyPassword.copyOf() },
                    ) {
                        // The connector listens only on the configured host and port over TLS,
                        // using the identity's key store, alias and key.
                        host = configuration.host
                        port = configuration.port
                        keyStorePath = identity.keyStorePath.toFile()
                    }
                },
                module = {
                            alraLioWebSocketModule(
                                maxFrameBytes = configuration.maxFrameBytes,
                                messageHandler = messageHandler,
                                maxQueuedMessagesPerSession = configuration.maxQueuedMessagesPerSession,
                                maxConnections = configuration.maxConnections,
                                handshakeTimeoutMillis = configuration.handshakeTimeoutMillis,
                                authenticatedMessagesPerSecond =
                                    configuration.authenticatedMessagesPerSecond,
                                unauthenticatedMessagesPerSecond =
                                    configuration.unauthenticatedMessagesPerSecond,
                                authenticatedBurstCapacity = configuration.authenticatedBurstCapacity,
                                unauthenticatedBurstCapacity =
                                    configuration.unauthenticatedBurstCapacity,
                                rateLimitDisconnectAfter = configuration.rateLimitDisconnectAfter,
                                sessions =
                                    sessions ?: TransportSessionRegistry(
                                        diagnostics = diagnostics,
                                        maxQueuedMessagesPerSession = configuration.maxQueuedMessagesPerSession,
                                    ),
                                diagnostics = diagnostics,
                                json = json,
                            )
                },
            )
            // With wait set to false, this returns once the engine is started instead of blocking
            // until shutdown. The engine is stored only after this call succeeds, so a failed
            // start leaves the server stopped and start can be retried.
            started.start(wait = false)
            engine = started
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "transport_started",
                    fields =
                        mapOf(
                            "host" to configuration.host,
                            "port" to configuration.port.toString(),
                        ),
                ),
            )
        } catch (exception: Exception) {
            // The failure is recorded with its throwable and the endpoint, then rethrown unchanged
            // so the caller sees the original exception.
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "transport_start_failed",
                    fields =
                        mapOf(
                            "host" to configuration.host,
                            "port" to configuration.port.toString(),
                        ),
                    throwable = exception,
                ),
            )
            throw exception
        }
    }}

    override fun stop() { synchronized(this) {
            // Calling stop when the server is not running does nothing and records no event.
            engine?.let {
                try {
                    // Blocks the caller while the engine shuts down. Existing work gets up to the
                    // grace period to finish, and the whole shutdown is capped by the timeout.
                    it.stop(
                        gracePeriodMillis = configuration.shutdownGracePeriodMillis,
                        timeoutMillis = configuration.shutdownTimeoutMillis,
                    )
                    diagnostics.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.INFO,
                            category = DiagnosticCategory.LIFECYCLE,
                            name = "transport_stopped",
                            fields =
                                mapOf(
                                    "host" to configuration.host,
                                    "port" to configuration.port.toString(),
                                ),
                        ),
                    )
                } catch (exception: Exception) {
                    diagnostics.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.ERROR,
                            category = DiagnosticCategory.LIFECYCLE,
                            name = "transport_stop_failed",
                            fields =
                                mapOf(
                                    "host" to configuration.host,
                                    "port" to configuration.port.toString(),
                                ),
                            throwable = exception,
                        ),
                    )
                    // The exception propagates only after the finally block below has cleared the
                    // engine.
                    throw exception
                } finally {
                    // Clearing the engine even when stop throws means a failed shutdown still
                    // counts as stopped, so a later start passes its check instead of failing as
                    // already running.
                    engine = null
                }
            }
    }}
}
