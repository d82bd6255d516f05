/*
 * Abstracts the push service with suspending calls that submit a notification batch or read the
 * current quota.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.notifications.PushQuotaStatus

interface PushDeliveryGatewayInterface {
    suspend fun submit(batch: PushDeliveryBatch): PushDeliveryResult

    suspend fun quota(): PushQuotaStatus
}
