/*
 * Wraps the notifications that are submitted together in one gateway call.
 */
package de.alralio.application.notifications.outbox

data class PushDeliveryBatch(val notifications: List<PushDeliveryNotification>)
