/*
 * Supplies the application's push quota by asking Central on every status call and copying the
 * four quota fields into the application type.
 */
package de.alralio.centralclient.push

import de.alralio.application.notifications.PushQuotaStatus
import de.alralio.application.notifications.PushQuotaStatusProviderInterface

class CentralPushQuotaStatusProvider(
    private val centralClient: () -> CentralPushGateway?,
) : PushQuotaStatusProviderInterface {
    override suspend fun status(): PushQuotaStatus {
        // The client is fetched on each call. If the supplier returns null, requireNotNull throws
        // IllegalArgumentException with this message.
        val quota = requireNotNull(centralClient()) { "The Central client is not available." }.pushQuotaStatus()
        return PushQuotaStatus(
            usedDeliveries = quota.usedDeliveries,
            deliveryLimit = quota.deliveryLimit,
            resetsAtEpochMillis = quota.resetsAtEpochMillis,
            isUnlimited = quota.isUnlimited,
        )
    }
}
