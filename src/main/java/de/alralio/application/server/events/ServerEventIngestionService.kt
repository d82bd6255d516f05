/*
 * Records server events in a fixed order: plan push outbox deliveries, persist the event together
 * with those deliveries, then publish it. Only persistence failures reach the caller. Planning and
 * publishing failures are logged and absorbed, so an optional planner or publisher never blocks
 * storage. Each stage rethrows CancellationException, so coroutine cancellation passes through
 * without being logged as an error.
 */
package de.alralio.application.server.events

import de.alralio.application.push.PushOutboxDelivery
import de.alralio.domain.events.ServerEventRecord
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.util.concurrent.CancellationException

/**
 * Planner and publisher are optional; when they are null, events are stored with no push
 * deliveries and nothing is published.
 */
class ServerEventIngestionService(
    private val repository: ServerEventRepositoryInterface,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val publisher: ServerEventPublisherInterface? = null,
    private val pushOutboxPlanner: PushOutboxPlannerInterface? = null,
) {
    suspend fun record(event: ServerEventRecord) {
        try {
            // Planning runs before the append, so the deliveries are handed to the repository in
            // the same call as the event.
            val pushDeliveries = planPushDeliveries(event)
            repository.append(event = event, pushDeliveries = pushDeliveries)
            // Publishing runs only after append returns, so a failed append never publishes an
            // unstored event.
            publishPersisted(event)
            // The count reflects the planner fallback: three planned deliveries log "3", and a
            // failed or absent planner logs "0".
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.DEBUG,
                    category = DiagnosticCategory.PLATFORM,
                    name = "server_event_recorded",
                    fields = mapOf(
                        "eventType" to event.type.name,
                        "pushDeliveryCount" to pushDeliveries.size.toString(),
                    ),
                ),
            )
        } catch (cause: CancellationException) {
            // Cancellation is passed on unlogged, ahead of the general Exception handler that
            // would otherwise catch it.
            throw cause
        } catch (cause: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "server_event_persist_failed",
                    throwable = cause,
                    fields = mapOf(
                        "eventType" to event.type.name,
                        "eventId" to event.id,
                    ),
                ),
            )
            // The failure is logged and then rethrown, so callers still see that the event was not
            // stored.
            throw cause
        }
    }

    private suspend fun planPushDeliveries(event: ServerEventRecord): List<PushOutboxDelivery> {
        val planner = pushOutboxPlanner ?: return emptyList()
        return try {
            planner.plan(event)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.CLOUD,
                    name = "push_outbox_plan_failed",
                    throwable = cause,
                    fields = mapOf(
                        "eventType" to event.type.name,
                        "eventId" to event.id,
                    ),
                ),
            )
            // A planning failure falls back to no deliveries rather than failing the whole record
            // call.
            emptyList()
        }
    }

    suspend fun publishPersisted(event: ServerEventRecord) {
        // Without a publisher this returns immediately and writes no diagnostic.
        val currentPublisher = publisher ?: return
        try {
            currentPublisher.publish(event)
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.DEBUG,
                    category = DiagnosticCategory.TRANSPORT_PROTOCOL,
                    name = "server_event_published",
                    fields = mapOf(
                        "eventType" to event.type.name,
                        "eventId" to event.id,
                    ),
                ),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Publish errors are logged but not rethrown, so record succeeds once the event is
            // stored even if publishing fails.
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.TRANSPORT_PROTOCOL,
                    name = "server_event_publish_failed",
                    throwable = cause,
                    fields = mapOf(
                        "eventType" to event.type.name,
                        "eventId" to event.id,
                    ),
                ),
            )
        }
    }
}
