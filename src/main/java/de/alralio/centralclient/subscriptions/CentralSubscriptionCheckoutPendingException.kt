/*
 * Signals an already pending checkout and carries the epoch-millisecond time when a retry may be
 * made.
 */
package de.alralio.centralclient.subscriptions

class CentralSubscriptionCheckoutPendingException(
    val retryAtEpochMillis: Long,
) : RuntimeException("A AlraLio Pro checkout is already pending for this installation.")
