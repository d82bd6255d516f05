/*
 * Describes one notification with its expiry time and the device targets it goes to.
 */
package de.alralio.application.notifications.outbox

data class PushDeliveryNotification(
    val notificationId: String,
    val expiresAtEpochMillis: Long,
    val targets: List<PushDeliveryTarget>,
)
