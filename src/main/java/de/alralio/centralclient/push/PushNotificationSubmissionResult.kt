/*
 * Pairs whether a notification batch was admitted with the server-reported quota.
 */
package de.alralio.centralclient.push

import de.alralio.centralapi.push.PushQuotaStatus

data class PushNotificationSubmissionResult(
    val accepted: Boolean,
    val quota: PushQuotaStatus,
)
