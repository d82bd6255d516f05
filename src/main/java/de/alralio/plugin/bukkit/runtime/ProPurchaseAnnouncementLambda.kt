/*
 * Announces a player's purchase of a product through the announcement service and turns any
 * failure into an error diagnostic, while cancellation still propagates to the caller.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.subscriptions.ProPurchaseAnnouncementService
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import java.util.concurrent.CancellationException

internal suspend fun announceProPurchase(
    service: ProPurchaseAnnouncementService,
    diagnostics: DiagnosticsLoggerInterface,
    playerName: String,
    productId: String,
) {
    // runCatching catches every Throwable, so a failed announcement reaches the caller only as a
    // rethrown cancellation.
    runCatching {
        service.announcePurchase(playerName = playerName, productId = productId)
    }.onFailure { throwable ->
        // Cancellation has to propagate instead of being recorded as a failure.
        if (throwable is CancellationException) {
            throw throwable
        }
        // Other failures are recorded at ERROR level under the PLATFORM category, with the
        // throwable kept as the cause.
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.ERROR,
                category = DiagnosticCategory.PLATFORM,
                name = "pro_purchase_announcement_failed",
                throwable = throwable,
            ),
        )
    }
}
