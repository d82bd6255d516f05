/*
 * Serializable record of one billing attempt; decoding requires every field except attemptId and
 * product, which accept null.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
public data class BillingAttemptReport(
    val eventId: String,
    val requestId: String,
    val attemptId: String?,
    val store: String,
    val operation: String,
    val occurredAt: Long,
    val product: String?,
)
