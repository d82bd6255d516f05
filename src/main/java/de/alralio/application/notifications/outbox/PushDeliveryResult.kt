/*
 * Carries whether a push delivery was accepted, together with the quota status.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.notifications.PushQuotaStatus

data class PushDeliveryResult(
    val accepted: Boolean,
    val quota: PushQuotaStatus,
)
