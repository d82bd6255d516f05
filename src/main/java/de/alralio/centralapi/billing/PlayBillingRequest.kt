/*
 * Holds the fields of a Play billing request as a kotlinx-serializable value.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

/**
 * attemptId and attemptBinding must be present; any omitted optional field decodes to null.
 */
@Serializable
data class PlayBillingRequest(
    val attemptId: String,
    val attemptBinding: String,
    val basePlanId: String? = null,
    val purchaseToken: String? = null,
    val dialogOutcome: String? = null,
    val expectedSourceInstallationId: String? = null,
)
