/*
 * Central push operations: submitting a notification batch and reading the current delivery quota,
 * both suspending.
 */
package de.alralio.centralclient.push

import de.alralio.centralapi.push.PushNotificationBatchRequest
import de.alralio.centralapi.push.PushQuotaStatus

interface CentralPushGateway {
    suspend fun submitNotifications(request: PushNotificationBatchRequest): PushNotificationSubmissionResult
    suspend fun pushQuotaStatus(): PushQuotaStatus
}
