/*
 * Declares the storage a push outbox worker relies on: loading deliveries due at a given time,
 * recording each batch as delivered, suppressed or retried, and expiring entries.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.push.PushOutboxDelivery

interface PushOutboxRepositoryInterface {
    suspend fun pending(
        nowEpochMillis: Long,
        limit: Int,
    ): List<PushOutboxDelivery>

    suspend fun markDelivered(
        deliveryIds: List<String>,
        deliveredAtEpochMillis: Long,
        quotaResetsAtEpochMillis: Long,
    )

    suspend fun markSuppressed(
        deliveryIds: List<String>,
        suppressedAtEpochMillis: Long,
    )

    suspend fun scheduleRetry(
        deliveryIds: List<String>,
        nextAttemptAtEpochMillis: Long,
    )

    suspend fun markExpired(nowEpochMillis: Long)
}
