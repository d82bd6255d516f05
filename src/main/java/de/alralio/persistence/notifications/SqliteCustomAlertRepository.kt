/*
 * Queues custom-alert push deliveries in push_outbox. append writes every delivery in one
 * transaction through SqlitePushOutboxWriter.insertForCustomAlert. A delivery whose device no
 * longer matches (revoked, or push target or key changed) or whose row is ignored is not queued,
 * and each such delivery is logged. After the commit the push outbox wakeup is signalled when at
 * least one row was queued, as the event and private-message repositories do.
 */
package de.alralio.persistence.notifications

import de.alralio.application.notifications.outbox.CustomAlertRepositoryInterface
import de.alralio.application.push.PushOutboxDelivery
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import de.alralio.persistence.SqliteDatabase

class SqliteCustomAlertRepository(
    private val database: SqliteDatabase,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
) : CustomAlertRepositoryInterface {
    override suspend fun append(pushDeliveries: List<PushOutboxDelivery>) {
        // Written inside the transaction body and read by afterCommit.
        var queued = 0
        val skipped =
            database.transaction(afterCommit = { if (queued > 0) database.pushOutboxWakeup.signal() }) { connection ->
                pushDeliveries.filter { delivery ->
                    val inserted = SqlitePushOutboxWriter.insertForCustomAlert(connection, delivery) == 1
                    if (inserted) queued++
                    !inserted
                }
            }
        // Logged only after the commit, so a rolled-back append reports nothing here.
        skipped.forEach { delivery ->
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.WARN,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "custom_alert_delivery_not_queued",
                    fields = mapOf(
                        "deliveryId" to delivery.id,
                        "notificationId" to delivery.notificationId,
                        "recipientDeviceId" to delivery.recipientDeviceId,
                    ),
                ),
            )
        }
    }
}
