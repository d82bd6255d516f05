/*
 * Private helpers for the subscription protocol handler. One resolves a status through attribution
 * when it is available, one holds a table of labels for the store-facing operations, and one
 * converts the application's status into the wire payload.
 */
package de.alralio.apptransport.protocol.subscriptions

import de.alralio.application.subscriptions.SubscriptionPlan
import de.alralio.application.subscriptions.SubscriptionStatus
import de.alralio.protocol.MessageType
import de.alralio.protocol.subscriptions.SubscriptionPlanPayload
import de.alralio.protocol.subscriptions.SubscriptionStatusPayload

// The attribution service gets the first chance to resolve the status; without one, or when it yields null, the operation runs directly.
private suspend fun SubscriptionCollaborators.attributedStatus(
    actor: String? = null,
    transfer: Boolean = false,
    purchase: Boolean = false,
    operation: suspend () -> SubscriptionStatus?,
): SubscriptionStatus? = attributionService?.status(actor, transfer, purchase, operation) ?: operation()

/**
 * Gives the checkout, claim, restore, transfer-preview and transfer types a short label. The push
 * quota, usage and status types have no entry, so looking them up returns null.
 */
private val playOperations = mapOf(MessageType.START_PRO_SUBSCRIPTION_CHECKOUT to "checkout", MessageType.CLAIM_PRO_SUBSCRIPTION to "claim", MessageType.RESTORE_PRO_SUBSCRIPTION to "restore", MessageType.PREVIEW_PRO_SUBSCRIPTION_TRANSFER to "transfer-preview", MessageType.TRANSFER_PRO_SUBSCRIPTION to "transfer")

/**
 * The when over plan is exhaustive, so adding a plan fails compilation until it gets a payload
 * value. Every other field is copied across by the same name.
 */
private fun SubscriptionStatus.toPayload() = SubscriptionStatusPayload(plan = when (plan) {
    SubscriptionPlan.FREE -> SubscriptionPlanPayload.FREE
    SubscriptionPlan.PRO -> SubscriptionPlanPayload.PRO
}, productId = productId, expiresAtEpochMillis = expiresAtEpochMillis, autoRenews = autoRenews, renewalDateEpochMillis = renewalDateEpochMillis, providedByUserId = providedByUserId, providedByUsername = providedByUsername, store = store, basePlanId = basePlanId)
