/*
 * Contract for appending a list of planned push outbox deliveries.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.push.PushOutboxDelivery

interface CustomAlertRepositoryInterface {
    suspend fun append(pushDeliveries: List<PushOutboxDelivery>)
}
