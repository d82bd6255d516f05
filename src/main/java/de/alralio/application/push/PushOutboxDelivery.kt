/*
 * Immutable record of one queued push: the recipient device and user, provider and token,
 * notification kind and encrypted payload, plus expiry, enqueue time and attempt count.
 */
package de.alralio.application.push

import de.alralio.application.security.devices.PushProvider
import de.alralio.application.security.devices.PushTargetEnvironment
import de.alralio.domain.player.UserId

/**
 * sourceEventId must always be passed, even as null, while sourceMessageId defaults to null when
 * omitted.
 */
data class PushOutboxDelivery(
    val id: String,
    val sourceEventId: String?,
    val sourceMessageId: String? = null,
    val notificationId: String,
    val kind: PushNotificationKind,
    val recipientDeviceId: String,
    val recipientUserId: UserId,
    val provider: PushProvider,
    val pushToken: String,
    val apnsEnvironment: PushTargetEnvironment?,
    val expiresAtEpochMillis: Long,
    val onlinePlayerDelivery: OnlinePlayerDelivery,
    val encryptedPayload: PushEncryptedPayload,
    val enqueuedAtEpochMillis: Long,
    val attemptCount: Int
)
