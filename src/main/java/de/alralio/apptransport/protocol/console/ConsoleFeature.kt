/*
 * Serves the console part of the app protocol: five message types go to one handler that checks
 * CONSOLE_ACCESS for each request, validates the decoded payload and answers with a ServerEnvelope
 * built from the console service's result. A watch request opens a subscription and starts a
 * coroutine that batches its log entries and pushes them to the client through the session
 * registry. It keeps pushing until the channel closes, permission lapses or sending fails. The
 * feature and its handlers share one map holding at most one watch per connection; a new watch, an
 * unwatch request or a disconnect closes the old one.
 */
package de.alralio.apptransport.protocol.console

import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.console.ConsoleLogEntryPayload
import de.alralio.protocol.console.ConsoleOutputPayload
import de.alralio.protocol.console.ConsoleUnwatchedPayload
import de.alralio.protocol.console.ExecuteConsoleCommandPayload
import de.alralio.protocol.console.GetConsoleCommandStatusPayload
import de.alralio.protocol.console.GetConsoleHistoryPayload
import de.alralio.protocol.console.UnwatchConsolePayload
import de.alralio.protocol.console.WatchConsolePayload

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ConsoleFeature(
    private val service: ConsoleServiceInterface,
    private val sessions: TransportSessionRegistry,
    private val scope: CoroutineScope,
) : ProtocolFeature() {
    /**
     * Pairs a watch subscription with the coroutine that streams it; job stays null until watch
     * assigns it, so close before then only closes the subscription.
     */
    private class ActiveWatch(val subscription: ConsoleWatchSubscription) {
        var job: Job? = null

        fun close() {
            job?.cancel()
            subscription.close()
        }
    }

    /**
     * Keyed by connection id and shared by reference with every handler built in routes.
     */
    private val watches = ConcurrentHashMap<String, ActiveWatch>()

    /**
     * Each call builds a fresh handler, but all of them use the same watches map, so unwatch and
     * disconnect find watches opened through any of them.
     */
    override fun routes(context: ProtocolFeatureContext) = routesFor(
        MessageType.WATCH_CONSOLE,
        MessageType.UNWATCH_CONSOLE,
        MessageType.GET_CONSOLE_HISTORY,
        MessageType.EXECUTE_CONSOLE_COMMAND,
        MessageType.GET_CONSOLE_COMMAND_STATUS,
        handler = ConsoleProtocolHandler(
            service,
            watches,
            sessions,
            scope,
            context.access,
            context.responses,
            context.json,
        )::handle,
    )

    /**
     * Closes the connection's watch even without an unwatch request, then tells the service to
     * drop its own watch state for that connection.
     */
    override fun onDisconnected(connectionId: String) {
        watches.remove(connectionId)?.close()
        service.unwatch(connectionId)
    }

    private class ConsoleProtocolHandler(
        private val service: ConsoleServiceInterface,
        private val watches: ConcurrentHashMap<String, ActiveWatch>,
        private val sessions: TransportSessionRegistry,
        private val scope: CoroutineScope,
        private val access: ProtocolAccessGuard,
        private val responses: ProtocolResponses,
        private val json: Json,
    ) {
        /**
         * Any type other than the five routed ones falls through to the access guard's fallback
         * reply.
         */
        suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope = when (message.type) {
            MessageType.WATCH_CONSOLE -> watch(connectionId, message)
            MessageType.UNWATCH_CONSOLE -> unwatch(connectionId, message)
            MessageType.GET_CONSOLE_HISTORY -> history(connectionId, message)
            MessageType.EXECUTE_CONSOLE_COMMAND -> execute(connectionId, message)
            MessageType.GET_CONSOLE_COMMAND_STATUS -> commandStatus(connectionId, message)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }

        private suspend fun watch(connectionId: String, message: ClientEnvelope): ServerEnvelope {
            // requirePermission returns a non-null value when access is granted; null becomes an
            // UNAUTHENTICATED error carrying the request id.
            access.requirePermission(connectionId, message, AlraLioPermission.CONSOLE_ACCESS)
                ?: return responses.error(message.requestId, "UNAUTHENTICATED")
            val request = json.decodeFromString<WatchConsolePayload>(message.payload)
            // A negative afterSequence fails require with IllegalArgumentException; a null one is
            // accepted.
            request.afterSequence?.let { require(it >= 0) }
            val subscription = service.watch(connectionId, request)
            val active = ActiveWatch(subscription)
            // Started lazily so the job is set on active and active is in the map before stream
            // can run; otherwise a stream that ended at once could run its conditional remove
            // before put and leave a dead watch registered.
            val job = scope.launch(start = CoroutineStart.LAZY) { stream(connectionId, message, active) }
            active.job = job
            // A watch already open on this connection is replaced and closed, which cancels its
            // stream.
            watches.put(connectionId, active)?.close()
            job.start()
            // The snapshot reply carries the request id, while batches from stream are sent
            // separately without one.
            return ServerEnvelope(
                protocolVersion = 2,
                requestId = message.requestId,
                type = MessageType.CONSOLE_SNAPSHOT,
                payload = responses.json.encodeToString(subscription.snapshot),
            )
        }

        private suspend fun unwatch(connectionId: String, message: ClientEnvelope): ServerEnvelope {
            access.requirePermission(connectionId, message, AlraLioPermission.CONSOLE_ACCESS)
                ?: return responses.error(message.requestId, "UNAUTHENTICATED")
            // Decoded only so that a malformed payload throws; its contents are not used.
            json.decodeFromString<UnwatchConsolePayload>(message.payload)
            watches.remove(connectionId)?.close()
            service.unwatch(connectionId)
            return ServerEnvelope(
                protocolVersion = 2,
                requestId = message.requestId,
                type = MessageType.CONSOLE_UNWATCHED,
                payload = responses.json.encodeToString(ConsoleUnwatchedPayload()),
            )
        }

        private suspend fun history(connectionId: String, message: ClientEnvelope): ServerEnvelope {
            access.requirePermission(connectionId, message, AlraLioPermission.CONSOLE_ACCESS)
                ?: return responses.error(message.requestId, "UNAUTHENTICATED")
            val request = json.decodeFromString<GetConsoleHistoryPayload>(message.payload)
            // Limits of 0 or above 200 are rejected; 200 itself passes.
            require(request.limit in 1..MAX_PAGE_SIZE)
            return ServerEnvelope(
                protocolVersion = 2,
                requestId = message.requestId,
                type = MessageType.CONSOLE_HISTORY_PAGE,
                payload = responses.json.encodeToString(service.history(request)),
            )
        }

        private suspend fun execute(connectionId: String, message: ClientEnvelope): ServerEnvelope {
            // The granted value is passed to service.execute along with the request.
            val device = access.requirePermission(connectionId, message, AlraLioPermission.CONSOLE_ACCESS)
                ?: return responses.error(message.requestId, "UNAUTHENTICATED")
            val request = json.decodeFromString<ExecuteConsoleCommandPayload>(message.payload)
            // The execution id must be 1 to 128 characters and the command 1 to 512, and
            // isNotBlank rejects whitespace-only strings.
            require(request.executionId.isNotBlank() && request.executionId.length <= MAX_EXECUTION_ID_LENGTH)
            require(request.command.isNotBlank() && request.command.length <= MAX_COMMAND_LENGTH)
            return ServerEnvelope(
                protocolVersion = 2,
                requestId = message.requestId,
                type = MessageType.CONSOLE_COMMAND_STATUS,
                payload = responses.json.encodeToString(service.execute(device, request)),
            )
        }

        private suspend fun commandStatus(connectionId: String, message: ClientEnvelope): ServerEnvelope {
            val device = access.requirePermission(connectionId, message, AlraLioPermission.CONSOLE_ACCESS)
                ?: return responses.error(message.requestId, "UNAUTHENTICATED")
            val request = json.decodeFromString<GetConsoleCommandStatusPayload>(message.payload)
            require(request.executionId.isNotBlank() && request.executionId.length <= MAX_EXECUTION_ID_LENGTH)
            return ServerEnvelope(
                protocolVersion = 2,
                requestId = message.requestId,
                type = MessageType.CONSOLE_COMMAND_STATUS,
                payload = responses.json.encodeToString(service.commandStatus(device, request.executionId)),
            )
        }

        // Batches log entries until a size limit is hit or no entry arrives within the batch interval,
        // re-checks the permission, then pushes the batch to the connection.
        private suspend fun stream(connectionId: String, request: ClientEnvelope, active: ActiveWatch) {
            try {
                val pending = ArrayList<ConsoleLogEntryPayload>(MAX_BATCH_ENTRIES)
                var pendingBytes = 0
                while (true) {
                    // Waits without a timeout for the first entry of a batch; a closed channel
                    // ends the stream.
                    val first = active.subscription.entries.receiveCatching().getOrNull() ?: return
                    pending += first
                    // Assigned rather than added because pending was cleared after the last send.
                    pendingBytes = first.payloadSize()
                    // The byte cap is checked before each receive, so the last entry may overshoot
                    // it: 100-character messages with no stack trace or logger cost 456 bytes
                    // each, and the loop stops after 108 entries at 49248 bytes, before the
                    // 128-entry cap.
                    while (pending.size < MAX_BATCH_ENTRIES && pendingBytes < MAX_BATCH_BYTES) {
                        // A 150 ms gap or a closed channel ends the batch early; after closure the
                        // batch is still sent and the next outer receive returns.
                        val next = withTimeoutOrNull(BATCH_INTERVAL_MILLIS) {
                            active.subscription.entries.receiveCatching().getOrNull()
                        } ?: break
                        pending += next
                        pendingBytes += next.payloadSize()
                    }
                    // Permission is checked again before every push, so revoked access stops the
                    // stream whether the guard throws or returns null.
                    try {
                        access.requirePermission(connectionId, request, AlraLioPermission.CONSOLE_ACCESS)
                    } catch (_: SecurityRejectedException) {
                        return
                    } ?: return
                    val output = ConsoleOutputPayload(
                        streamId = active.subscription.snapshot.streamId,
                        entries = pending.toList(),
                    )
                    // Sent with a null request id because no request asked for it; a false result
                    // from send ends the stream.
                    val sent = sessions.send(
                        connectionId,
                        ServerEnvelope(
                            protocolVersion = 2,
                            requestId = null,
                            type = MessageType.CONSOLE_OUTPUT,
                            payload = json.encodeToString(output),
                        ),
                    )
                    if (!sent) return
                    // Cleared only after the copy in output has been encoded and sent, so the next
                    // batch starts empty.
                    pending.clear()
                }
            } finally {
                // Runs on every exit, including cancellation from ActiveWatch.close; the
                // two-argument remove drops the map entry only if it still points at this watch,
                // so a newer watch on the same connection survives.
                active.subscription.close()
                watches.remove(connectionId, active)
            }
        }

        // Estimated UTF-16 size of an entry, with a fixed per-entry overhead.
        private fun ConsoleLogEntryPayload.payloadSize(): Int =
            (message.length + (stackTrace?.length ?: 0) + (logger?.length ?: 0) + 128) * Char.SIZE_BYTES

        private companion object {
            const val MAX_PAGE_SIZE = 200
            const val MAX_EXECUTION_ID_LENGTH = 128
            const val MAX_COMMAND_LENGTH = 512
            /**
             * The smallest entry costs 256 bytes, so 128 entries total at least 32768 bytes and
             * tiny entries hit this cap before the byte cap.
             */
            const val MAX_BATCH_ENTRIES = 128
            /**
             * 48 KiB, which is 49152 bytes as measured by payloadSize.
             */
            const val MAX_BATCH_BYTES = 48 * 1024
            const val BATCH_INTERVAL_MILLIS = 150L
        }
    }
}
