/*
 * Play billing action for one attempt; every field except attemptId and actorId may be null.
 */
package de.alralio.application.subscriptions

data class PlayAction(
    val attemptId: String,
    val actorId: String,
    val basePlanId: String?,
    val purchaseToken: String?,
    val dialogOutcome: String? = null,
    val expectedSourceInstallationId: String?,
)
