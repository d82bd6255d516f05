/*
 * Periodically sends pending billing attempts from local storage to the central subscriptions
 * gateway. Each pass asks the provider for the client again, so a client that only becomes
 * available later is used without restarting the loop. An event leaves the pending set only after
 * its own report returns, and any failure is logged and retried on a later pass.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.bootstrap.AlraLioStorage
import de.alralio.centralapi.billing.BillingAttemptReport
import de.alralio.centralclient.CentralClientBundle
import de.alralio.observability.DiagnosticsLoggerInterface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class BillingAttemptDeliveryLoop(
    private val centralClientProvider: () -> CentralClientBundle?,
    private val storage: AlraLioStorage,
    private val diagnostics: DiagnosticsLoggerInterface,
) {
    suspend fun deliver(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                val gateway = centralClientProvider()?.subscriptions
                // Ohne Zugang zur Zentrale wird bis zum nächsten Durchlauf gewartet.
                if (gateway != null) {
                    // Events are reported and marked one at a time. If a report throws, the
                    // remaining events wait for the next pass. If marking throws after a
                    // successful report, that event is sent again.
                    storage.billingAttempts.pending().forEach { event ->
                        gateway.reportAttempt(
                            BillingAttemptReport(
                                eventId = event.eventId,
                                requestId = event.requestId,
                                attemptId = event.attemptId,
                                store = event.store,
                                operation = event.operation,
                                occurredAt = event.occurredAt,
                                product = event.product,
                            ),
                        )
                        storage.billingAttempts.delivered(event.eventId)
                    }
                }
            } catch (exception: CancellationException) {
                // CancellationException is an Exception subtype, so the generic catch below would
                // otherwise swallow it and keep the loop running after the scope is cancelled.
                throw exception
            } catch (exception: Exception) {
                reportPlatformWarning(diagnostics, "billing_attempt_delivery_failed", exception)
            }
            // Runs after every pass, whether it failed or not, and the wait can be cancelled.
            delay(30_000L)
        }
    }
}
