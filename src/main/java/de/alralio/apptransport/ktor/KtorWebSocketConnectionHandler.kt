/*
 * Serves one client WebSocket connection from open to close: `handle` registers the connection,
 * runs the receive loop and always unregisters it in `finally`. The loop reads frames under a
 * handshake deadline, applies a per-connection rate limiter, then parses each text frame into a
 * `ClientEnvelope`. Messages are routed three ways: inline dispatch that blocks the loop, a
 * per-connection queue drained by one worker coroutine, or up to three concurrent map jobs. Every
 * path ends in `dispatch`, which turns handler failures into ERROR envelopes, and replies go out
 * through `sessions.send`. The central-request semaphore is one instance field, so every
 * connection this handler serves shares its slots.
 */
package de.alralio.apptransport.ktor

import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ClientMessageHandlerInterface
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.ratelimiting.ConnectionRateLimiter
import de.alralio.ratelimiting.RateLimitDecision
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Runs the WebSocket message loop of a client connection: handshake, rate limiting and request dispatch. */
class KtorWebSocketConnectionHandler(
    private val messageHandler: ClientMessageHandlerInterface,
    internal val sessions: TransportSessionRegistry,
    private val diagnostics: DiagnosticsLoggerInterface,
    internal val json: Json,
    private val handshakeTimeoutMillis: Long,
    private val authenticatedMessagesPerSecond: Int,
    private val unauthenticatedMessagesPerSecond: Int,
    private val authenticatedBurstCapacity: Int,
    private val unauthenticatedBurstCapacity: Int,
    private val rateLimitDisconnectAfter: Int
) {
    /**
     * Instance-wide limit on central requests running at once, across all connections served by
     * this handler; `dispatchCentralRequest` only calls `tryAcquire`, so a full semaphore rejects
     * rather than waits.
     */
    private val centralRequestSlots = Semaphore(CENTRAL_REQUEST_CONCURRENCY)

    suspend fun handle(webSocket: DefaultWebSocketServerSession) {
        // A fresh random id keys the registry entry, the handler's disconnect callback and every
        // diagnostic field for this connection.
        val connectionId = UUID.randomUUID().toString()
        // The registry gets a send lambda that serializes a `ServerEnvelope` to a text frame and a
        // close lambda, so `sessions.send` and `sessions.disconnect` can act on this socket
        // without touching it directly.
        sessions.register(
            connectionId,
            webSocket,
            { envelope -> webSocket.send(Frame.Text(json.encodeToString(envelope))) },
            { webSocket.close() },
        )
        recordConnection("connection_opened", connectionId, DiagnosticsLevel.INFO)
        try {
            receiveMessages(webSocket, connectionId)
        } catch (_: ClosedReceiveChannelException) {
            // Normal for a closed connection.
        } catch (e: CancellationException) {
            // Cancellation must propagate so the enclosing coroutine shuts down; the generic
            // handler below would otherwise log and swallow it.
            throw e
        } catch (e: Exception) {
            // A ping timeout is matched by its exact message text and logged as an ordinary INFO
            // close without rethrowing; any other failure is logged at ERROR and rethrown.
            if (e is IOException && e.message == "Ping timeout") {
                recordConnection("connection_ping_timeout", connectionId, DiagnosticsLevel.INFO)
            } else {
                diagnostics.record(
                    DiagnosticEvent(
                        DiagnosticsLevel.ERROR,
                        DiagnosticCategory.TRANSPORT_CONNECTION,
                        "connection_failed",
                        fields = mapOf("connectionId" to connectionId),
                        throwable = e,
                    ),
                )
                throw e
            }
        } finally {
            // Runs on every exit path, including errors and cancellation: the registry entry is
            // removed before the message handler is told, then the close is logged.
            sessions.disconnect(connectionId)
            messageHandler.onDisconnected(connectionId)
            recordConnection("connection_closed", connectionId, DiagnosticsLevel.INFO)
        }
    }

    private suspend fun receiveMessages(
        webSocket: DefaultWebSocketServerSession,
        connectionId: String,
    ) = coroutineScope {
        var handshakeCompleted = false
        // The deadline is absolute and computed once from the monotonic clock, so frames that
        // arrive before HELLO do not extend it. For example, 5000 ms becomes 5_000_000_000 ns past
        // now.
        val handshakeDeadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(handshakeTimeoutMillis)
        // A limiter is created per connection, so each socket gets its own counters; its rate and
        // burst depend on whether the device is authenticated when each frame arrives.
        val rateLimiter = ConnectionRateLimiter(
            authenticatedMessagesPerSecond,
            unauthenticatedMessagesPerSecond,
            authenticatedBurstCapacity,
            unauthenticatedBurstCapacity,
            rateLimitDisconnectAfter,
        )
        // This is a `var` because an identity-proof message swaps in a new queue and worker;
        // capacity 4 bounds how many central requests can wait per connection.
        var centralRequests = Channel<PendingCentralRequest>(CENTRAL_REQUEST_QUEUE_CAPACITY)
        var centralWorker = startCentralWorker(this, connectionId, centralRequests)
        // Read and modified only by this receive loop, including its `finally`, so the list needs
        // no locking.
        val mapRequests = mutableListOf<Job>()
        try {
            while (true) {
                // A null result means the handshake deadline passed and the socket has already
                // been closed.
                val frame = receiveFrame(
                    webSocket,
                    connectionId,
                    handshakeCompleted,
                    handshakeDeadlineNanos,
                ) ?: break
                if (frame !is Frame.Text) {
                    diagnostics.record(
                        DiagnosticEvent(
                            DiagnosticsLevel.WARN,
                            DiagnosticCategory.TRANSPORT_PROTOCOL,
                            "non_text_frame_rejected",
                            fields = mapOf(
                                "connectionId" to connectionId,
                                "frameType" to frame::class.simpleName.orEmpty(),
                            ),
                        ),
                    )
                    // Binary and other non-text frames end the connection, because every envelope
                    // is parsed from text.
                    webSocket.close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "Text frames are required."))
                    break
                }
                // The token is taken before parsing, so malformed messages also count against the
                // rate.
                val rateLimitDecision = rateLimiter.acquire(
                    sessions.authenticatedDevice(connectionId) != null,
                )
                val messageText = frame.readText()
                val parsedMessage = runCatching {
                    json.decodeFromString<ClientEnvelope>(messageText)
                }
                // Parsing happens before this call so that a rejected message's requestId can be
                // echoed in the RATE_LIMITED error. A false result means the connection was closed
                // or a send failed.
                if (!applyRateLimit(webSocket, connectionId, rateLimitDecision, parsedMessage.getOrNull())) break
                // After REJECTED the error has already been sent, so the message is dropped
                // without further handling.
                if (rateLimitDecision == RateLimitDecision.REJECTED) continue

                // The lenient parse is tried only when the strict one fails. It recovers the
                // version, type and requestId from envelopes that name an unknown type, and its
                // own failure yields null.
                val unknownEnvelope = if (parsedMessage.isFailure) {
                    runCatching { UnknownClientEnvelope.parse(json, messageText) }.getOrNull()
                } else {
                    null
                }
                val protocolVersion = parsedMessage.getOrNull()?.protocolVersion
                    ?: unknownEnvelope?.protocolVersion
                // The version is checked before the parse failure is handled. A client on another
                // version therefore gets UNSUPPORTED_PROTOCOL_VERSION and a close, rather than
                // INVALID_ENVELOPE. A missing version skips this check.
                if (protocolVersion != null && protocolVersion != PROTOCOL_VERSION) {
                    val requestId = parsedMessage.getOrNull()?.requestId ?: unknownEnvelope?.requestId
                    webSocket.send(
                        Frame.Text(
                            json.encodeToString(
                                error(requestId, ProtocolErrorCode.UNSUPPORTED_PROTOCOL_VERSION),
                            ),
                        ),
                    )
                    webSocket.close(
                        CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "Incompatible protocol version."),
                    )
                    break
                }

                if (parsedMessage.isFailure) {
                    // Only a type string that matches no `MessageType` name counts as unsupported.
                    // For example, type "FOO" gets UNSUPPORTED_MESSAGE_TYPE, while a known name
                    // such as "HELLO" in an envelope that still failed strict parsing falls to
                    // INVALID_ENVELOPE.
                    val unsupported = unknownEnvelope != null &&
                        MessageType.entries.none { it.name == unknownEnvelope.type }
                    if (unsupported) {
                        val code = ProtocolErrorCode.UNSUPPORTED_MESSAGE_TYPE
                        diagnostics.record(
                            DiagnosticEvent(
                                DiagnosticsLevel.WARN,
                                DiagnosticCategory.TRANSPORT_PROTOCOL,
                                "unsupported_request",
                                fields = mapOf(
                                    "connectionId" to connectionId,
                                    "requestId" to unknownEnvelope.requestId,
                                    "messageType" to unknownEnvelope.type,
                                    "errorCode" to code.wireCode,
                                ),
                            ),
                        )
                        if (!sessions.send(
                                connectionId,
                                error(unknownEnvelope.requestId, code),
                            )
                        ) {
                            break
                        }
                    } else {
                        diagnostics.record(
                            DiagnosticEvent(
                                DiagnosticsLevel.WARN,
                                DiagnosticCategory.TRANSPORT_PROTOCOL,
                                "invalid_envelope",
                                fields = mapOf("connectionId" to connectionId),
                            ),
                        )
                        sessions.send(connectionId, error(null, ProtocolErrorCode.INVALID_ENVELOPE))
                    }
                    // A bad envelope costs only an error reply; the loop keeps reading.
                    continue
                }

                val message = parsedMessage.getOrThrow()
                recordMessage(
                    name = "message_received",
                    connectionId = connectionId,
                    type = message.type,
                    requestId = message.requestId,
                    payload = message.payload,
                )
                // Central requests are queued only after a completed handshake and with an
                // authenticated device. Otherwise they fall through to inline dispatch below,
                // where the message handler decides the answer.
                if (handshakeCompleted &&
                    message.type in CENTRAL_REQUEST_TYPES &&
                    sessions.authenticatedDevice(connectionId) != null
                ) {
                    // `trySend` never suspends. It fails when all 4 buffer slots are full, which
                    // means the client is told RATE_LIMITED instead of the loop stalling.
                    if (centralRequests.trySend(PendingCentralRequest(message)).isFailure) {
                        if (!sessions.send(
                                connectionId,
                                error(message.requestId, ProtocolErrorCode.RATE_LIMITED),
                            )
                        ) {
                            break
                        }
                    }
                    continue
                }
                if (
                    handshakeCompleted &&
                    (message.type == MessageType.GET_PLAYER_LOCATION_MAP ||
                        message.type == MessageType.GET_WORLD_MAP_TILES) &&
                    sessions.authenticatedDevice(connectionId) != null
                ) {
                    // Finished jobs are pruned first, so the cap of 3 counts only map requests
                    // that are still running.
                    mapRequests.removeAll { !it.isActive }
                    if (mapRequests.size >= MAX_CONCURRENT_MAP_REQUESTS) {
                        if (!sessions.send(
                                connectionId,
                                error(message.requestId, ProtocolErrorCode.RATE_LIMITED),
                            )
                        ) {
                            break
                        }
                        continue
                    }
                    // The job runs in this `coroutineScope`, concurrently with the loop. Its reply
                    // may therefore reach the client after replies to later messages.
                    mapRequests += launch {
                        val response = dispatch(connectionId, message)
                        recordMessage(
                            name = "message_sent",
                            connectionId = connectionId,
                            type = response.type,
                            requestId = response.requestId,
                            payload = response.payload,
                        )
                        sessions.send(connectionId, response)
                    }
                    continue
                }
                if (
                    message.type in IDENTITY_PROOF_TYPES &&
                    sessions.authenticatedDevice(connectionId) != null
                ) {
                    // Let the queued central requests finish before the identity message is
                    // handled, then continue with a fresh queue and worker.
                    centralRequests.close()
                    // Closing lets the old worker drain what is already buffered and then leave
                    // its `for` loop. `join` waits for that, so queued requests finish under the
                    // identity state they were sent with.
                    centralWorker.join()
                    centralRequests = Channel(CENTRAL_REQUEST_QUEUE_CAPACITY)
                    centralWorker = startCentralWorker(this, connectionId, centralRequests)
                }
                // Inline dispatch suspends the loop, so no further frame is read until this
                // response is ready.
                val response = dispatch(connectionId, message)
                // The handshake counts only when a HELLO is answered with HELLO_ACK. A rejected
                // HELLO leaves the deadline running, and a later HELLO does not flip the flag
                // again.
                if (!handshakeCompleted &&
                    message.type == MessageType.HELLO &&
                    response.type == MessageType.HELLO_ACK
                ) {
                    handshakeCompleted = true
                    recordConnection("handshake_completed", connectionId, DiagnosticsLevel.INFO)
                }
                recordMessage(
                    name = "message_sent",
                    connectionId = connectionId,
                    type = response.type,
                    requestId = response.requestId,
                    payload = response.payload,
                )
                // A failed send ends the loop, which then closes the connection through `handle`'s
                // `finally`.
                if (!sessions.send(connectionId, response)) break
            }
        } finally {
            // `coroutineScope` waits for its children before returning, so the worker and map jobs
            // are cancelled here. Without this, `handle` could not reach its cleanup while they
            // run.
            centralRequests.cancel()
            centralWorker.cancel()
            mapRequests.forEach { it.cancel() }
        }
    }

    /**
     * The worker handles one request at a time, so one connection's central replies leave in queue
     * order. It stops when the channel is closed and drained, or when a send fails.
     */
    private fun startCentralWorker(
        scope: CoroutineScope,
        connectionId: String,
        requests: Channel<PendingCentralRequest>,
    ): Job = scope.launch {
        for (request in requests) {
            val reply = dispatchCentralRequest(connectionId, request)
            recordMessage(
                name = "message_sent",
                connectionId = connectionId,
                type = reply.type,
                requestId = reply.requestId,
                payload = reply.payload,
            )
            if (!sessions.send(connectionId, reply)) break
        }
    }

    internal suspend fun dispatchCentralRequest(
        connectionId: String,
        request: PendingCentralRequest,
    ): ServerEnvelope {
        val message = request.message
        // The deadline is carried by the request itself. A request that waited in the queue past
        // it is never dispatched and gets INTERNAL_ERROR below.
        val remainingNanos = request.deadlineNanos - System.nanoTime()
        if (remainingNanos > 0L) {
            // When all 16 shared slots are busy, the request is rejected at once with RATE_LIMITED
            // and no deadline event is logged.
            if (!centralRequestSlots.tryAcquire()) {
                return error(message.requestId, ProtocolErrorCode.RATE_LIMITED)
            }
            try {
                // Sub-millisecond remainders round down, so the value is raised to 1. For example,
                // 400_000 ns gives 0 ms, which is coerced to 1 ms.
                val timeoutMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L)
                // A timeout makes `withTimeoutOrNull` return null, because `dispatch` rethrows
                // cancellation. Control then falls through to the deadline event after `finally`
                // has released the slot.
                withTimeoutOrNull(timeoutMillis) { dispatch(connectionId, message) }
                    ?.let { return it }
            } finally {
                centralRequestSlots.release()
            }
        }
        diagnostics.record(
            DiagnosticEvent(
                DiagnosticsLevel.WARN,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
                "central_request_deadline_exceeded",
                fields = mapOf(
                    "connectionId" to connectionId,
                    "messageType" to message.type.name,
                    "requestId" to message.requestId,
                    "timeoutMillis" to CENTRAL_REQUEST_TIMEOUT_MILLIS.toString(),
                ),
            ),
        )
        // This path is reached both for requests already expired in the queue and for dispatches
        // that ran past the remaining time.
        return error(message.requestId, ProtocolErrorCode.INTERNAL_ERROR)
    }

    private suspend fun receiveFrame(
        webSocket: DefaultWebSocketServerSession,
        connectionId: String,
        handshakeCompleted: Boolean,
        handshakeDeadlineNanos: Long,
    ): Frame? {
        // Once the handshake is complete, reads wait without limit; idle connections are left to
        // the socket's ping handling.
        if (handshakeCompleted) return webSocket.incoming.receive()
        val remainingNanos = handshakeDeadlineNanos - System.nanoTime()
        if (remainingNanos <= 0L) {
            closeForHandshakeTimeout(webSocket, connectionId)
            return null
        }
        return try {
            // The wait uses only the time left of the overall deadline, not the full timeout, so
            // each frame read before HELLO shrinks what remains.
            withTimeout(TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L)) {
                webSocket.incoming.receive()
            }
        } catch (_: TimeoutCancellationException) {
            closeForHandshakeTimeout(webSocket, connectionId)
            null
        }
    }

    private suspend fun applyRateLimit(
        webSocket: DefaultWebSocketServerSession,
        connectionId: String,
        decision: RateLimitDecision,
        message: ClientEnvelope?,
    ): Boolean = when (decision) {
        RateLimitDecision.ALLOWED -> true
        RateLimitDecision.REJECTED -> {
            recordRateLimit("inbound_rate_limited", connectionId, message)
            sessions.send(connectionId, error(message?.requestId, ProtocolErrorCode.RATE_LIMITED))
        }
        // DISCONNECT closes with TRY_AGAIN_LATER and returns false, so the loop exits before the
        // message is parsed further.
        RateLimitDecision.DISCONNECT -> {
            recordRateLimit("inbound_rate_limit_disconnect", connectionId, message)
            webSocket.close(
                CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Message rate exceeded."),
            )
            false
        }
    }

    /**
     * Every path to the message handler goes through here, so a handler exception becomes an
     * INTERNAL_ERROR reply with the same requestId instead of ending the connection.
     */
    internal suspend fun dispatch(connectionId: String, message: ClientEnvelope): ServerEnvelope = try {
        messageHandler.handle(connectionId, message)
    } catch (e: CancellationException) {
        // Rethrowing keeps `withTimeoutOrNull` and scope cancellation working; otherwise a timeout
        // would be reported as a handler failure.
        throw e
    } catch (e: Throwable) {
        diagnostics.record(
            DiagnosticEvent(
                DiagnosticsLevel.ERROR,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
                "message_handler_failed",
                fields = mapOf(
                    "connectionId" to connectionId,
                    "messageType" to message.type.name,
                    "requestId" to message.requestId,
                    "payloadBytes" to message.payload.encodeToByteArray().size.toString(),
                ),
                throwable = e,
            ),
        )
        error(message.requestId, ProtocolErrorCode.INTERNAL_ERROR)
    }

    /**
     * Logs the configured timeout, not the time actually waited, then closes with CANNOT_ACCEPT.
     */
    private suspend fun closeForHandshakeTimeout(
        webSocket: DefaultWebSocketServerSession,
        connectionId: String,
    ) {
        diagnostics.record(
            DiagnosticEvent(
                DiagnosticsLevel.WARN,
                DiagnosticCategory.TRANSPORT_CONNECTION,
                "handshake_timeout",
                fields = mapOf(
                    "connectionId" to connectionId,
                    "timeoutMillis" to handshakeTimeoutMillis.toString(),
                ),
            ),
        )
        webSocket.close(
            CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "HELLO was not received in time."),
        )
    }

    /**
     * The category comes from the event name: "inbound_rate_limit_disconnect" goes to
     * TRANSPORT_CONNECTION, and "inbound_rate_limited" goes to TRANSPORT_PROTOCOL. A message that
     * failed to parse is logged as type "UNKNOWN" with requestId "none".
     */
    private fun recordRateLimit(
        name: String,
        connectionId: String,
        message: ClientEnvelope?,
    ) {
        diagnostics.record(
            DiagnosticEvent(
                DiagnosticsLevel.WARN,
                if (name.endsWith("disconnect")) {
                    DiagnosticCategory.TRANSPORT_CONNECTION
                } else {
                    DiagnosticCategory.TRANSPORT_PROTOCOL
                },
                name,
                fields = mapOf(
                    "connectionId" to connectionId,
                    "messageType" to (message?.type?.name ?: "UNKNOWN"),
                    "requestId" to (message?.requestId ?: "none"),
                ),
            ),
        )
    }

    private fun recordConnection(
        name: String,
        connectionId: String,
        level: DiagnosticsLevel,
    ) {
        diagnostics.record(
            DiagnosticEvent(
                level,
                DiagnosticCategory.TRANSPORT_CONNECTION,
                name,
                fields = mapOf("connectionId" to connectionId),
            ),
        )
    }

    /**
     * Records only the size of the payload, never its content. The size is the UTF-8 byte count,
     * so "é" counts as 2 bytes.
     */
    internal fun recordMessage(
        name: String,
        connectionId: String,
        type: MessageType,
        requestId: String?,
        payload: String,
    ) {
        diagnostics.record(
            DiagnosticEvent(
                DiagnosticsLevel.DEBUG,
                DiagnosticCategory.TRANSPORT_PROTOCOL,
                name,
                fields = mapOf(
                    "connectionId" to connectionId,
                    "messageType" to type.name,
                    "payloadBytes" to payload.encodeToByteArray().size.toString(),
                    "requestId" to (requestId ?: "none"),
                ),
            ),
        )
    }

    /**
     * The requestId may be null when the client's id could not be recovered. The error payload is
     * itself a JSON string inside the envelope.
     */
    private fun error(requestId: String?, code: ProtocolErrorCode): ServerEnvelope = ServerEnvelope(
        PROTOCOL_VERSION,
        requestId,
        MessageType.ERROR,
        json.encodeToString(ErrorPayload(code)),
    )

    /**
     * The queue capacity applies to each connection and the concurrency to the whole instance. The
     * timeout value appears as `timeoutMillis` in the deadline-exceeded event, and the map cap
     * counts only running map jobs.
     */
    private companion object {
        private const val PROTOCOL_VERSION = 2
        private const val CENTRAL_REQUEST_QUEUE_CAPACITY = 4
        private const val CENTRAL_REQUEST_CONCURRENCY = 16
        private const val CENTRAL_REQUEST_TIMEOUT_MILLIS = 4_000L
        private const val MAX_CONCURRENT_MAP_REQUESTS = 3
    }
}
