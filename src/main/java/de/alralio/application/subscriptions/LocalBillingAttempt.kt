/*
 * Immutable record of one billing attempt by an actor against a store; attemptId and product may
 * be absent.
 */
package de.alralio.application.subscriptions

data class LocalBillingAttempt(
    val eventId: String,
    val requestId: String,
    val attemptId: String?,
    val actorId: String,
    val store: String,
    val operation: String,
    val occurredAt: Long,
    val product: String?,
)
