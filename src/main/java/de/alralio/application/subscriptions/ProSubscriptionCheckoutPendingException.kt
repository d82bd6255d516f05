/*
 * Signals that a checkout is already pending, with retryAtEpochMillis telling callers when to
 * retry.
 */
package de.alralio.application.subscriptions

class ProSubscriptionCheckoutPendingException(
    val retryAtEpochMillis: Long,
) : IllegalStateException("A AlraLio Pro checkout is already pending for this installation.")
