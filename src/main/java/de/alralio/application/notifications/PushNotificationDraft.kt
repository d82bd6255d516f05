/*
 * Bundles one pending push for a single device: ids linking it to its source event, the recipient,
 * the delivery target and encryption key, an expiry in epoch milliseconds, and the rendered
 * content.
 */
package de.alralio.application.notifications

import de.alralio.application.push.PushNotificationKind
import de.alralio.application.security.devices.DeviceEncryptionKey
import de.alralio.application.security.devices.PushTargetRegistration
import de.alralio.domain.player.UserId

data class PushNotificationDraft(
    val notificationId: String,
    val sourceEventId: String,
    val kind: PushNotificationKind,
    val recipientDeviceId: String,
    val recipientUserId: UserId,
    val target: PushTargetRegistration,
    val encryptionKey: DeviceEncryptionKey,
    val expiresAtEpochMillis: Long,
    val content: PushNotificationContent,
)
