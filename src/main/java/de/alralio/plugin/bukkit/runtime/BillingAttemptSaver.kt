/*
 * Persists one local billing attempt by handing it directly to the outbox's save method.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.subscriptions.LocalBillingAttempt
import de.alralio.persistence.subscriptions.SqliteBillingAttemptOutbox

internal suspend fun saveBillingAttempt(
    outbox: SqliteBillingAttemptOutbox,
    attempt: LocalBillingAttempt,
) {
    outbox.save(attempt)
}
