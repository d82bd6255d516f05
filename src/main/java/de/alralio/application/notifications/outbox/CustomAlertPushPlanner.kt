/*
 * Turns one custom alert for one paired device into an encrypted push outbox delivery, or into
 * null when the device has no push target. plan picks a sender label, builds notification content
 * with the alert text as its title, serializes that content to bytes and encrypts them with the
 * recipient device's key. The encryption request carries the installation, the device, the alert
 * id and the expiry. The ciphertext parts are then copied into the delivery together with the
 * device's provider, token and APNs environment. Nothing is stored here; the result is only
 * returned.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.localization.PushMessages
import de.alralio.application.notifications.PushNotificationContent
import de.alralio.application.notifications.crypto.PushNotificationContentSerializerInterface
import de.alralio.application.notifications.crypto.PushPayloadEncryptionRequest
import de.alralio.application.notifications.crypto.PushPayloadEncryptorInterface
import de.alralio.application.push.PushEncryptedPayload
import de.alralio.application.push.PushNotificationKind
import de.alralio.application.push.PushOutboxDelivery
import java.time.Clock
import java.util.UUID

class CustomAlertPushPlanner(
    private val installationId: String,
    private val encryptor: PushPayloadEncryptorInterface,
    private val contentSerializer: PushNotificationContentSerializerInterface,
    private val messages: PushMessages = PushMessages(),
    private val clock: Clock = Clock.systemUTC(),
) : CustomAlertPushPlannerInterface {
    override fun plan(request: CustomAlertPushRequest): PushOutboxDelivery? {
        // A device without a push target gets no delivery at all, so callers must handle the null
        // result.
        val target = request.recipientDevice.pushTarget ?: return null
        val key = request.recipientDevice.encryptionKey
        // Expiry counts from when the alert was sent, not from planning time: an alert sent at
        // 1000 with a 60000 ms lifetime gives 61000, and that value is used for both the
        // encryption and the delivery.
        val expiresAt = request.sentAtEpochMillis + PushNotificationKind.CUSTOM_ALERT.lifetimeMillis
        // Only player senders show their own username; server and command block senders get
        // localized text for the recipient's locale, which may be null.
        val senderLabel = when (request.senderKind) {
            CustomAlertSenderKind.PLAYER -> request.senderUsername
            CustomAlertSenderKind.SERVER -> messages.text(
                request.recipientLocale,
                "sender.server",
            )
            CustomAlertSenderKind.COMMAND_BLOCK -> messages.text(
                request.recipientLocale,
                "sender.command_block",
            )
        }
        val content =
            PushNotificationContent(
                body = senderLabel,
                title = request.text,
                threadIdentifier = "custom-alert",
                serverName = request.serverName,
            )
        val plaintext = contentSerializer.serialize(content)
        val encrypted =
            try {
                encryptor.encrypt(
                    PushPayloadEncryptionRequest(
                        installationId = installationId,
                        recipientId = request.recipientDevice.id,
                        notificationId = request.alertId,
                        expiresAtEpochMillis = expiresAt,
                        recipientKeyId = key.keyId,
                        recipientPublicKeyBase64Url = key.publicKeyBase64Url,
                        plaintext = plaintext,
                    ),
                )
            } finally {
                // Zeroes the plaintext bytes even if encryption throws, so the unencrypted content
                // is wiped from this buffer on every path.
                plaintext.fill(0)
            }
        // Each call makes a fresh random id, so planning the same alert twice yields two distinct
        // deliveries; the source event and message links stay null because alertId names the
        // notification.
        return PushOutboxDelivery(
            id = UUID.randomUUID().toString(),
            sourceEventId = null,
            sourceMessageId = null,
            notificationId = request.alertId,
            kind = PushNotificationKind.CUSTOM_ALERT,
            recipientDeviceId = request.recipientDevice.id,
            recipientUserId = request.recipientDevice.userId,
            provider = target.provider,
            pushToken = target.token,
            apnsEnvironment = target.apnsEnvironment,
            expiresAtEpochMillis = expiresAt,
            onlinePlayerDelivery = PushNotificationKind.CUSTOM_ALERT.onlinePlayerDelivery,
            encryptedPayload =
                PushEncryptedPayload(
                    version = encrypted.version,
                    keyId = encrypted.keyId,
                    ephemeralPublicKeyBase64Url = encrypted.ephemeralPublicKeyBase64Url,
                    nonceBase64Url = encrypted.nonceBase64Url,
                    ciphertextBase64Url = encrypted.ciphertextBase64Url,
                ),
            enqueuedAtEpochMillis = clock.millis(),
            attemptCount = 0,
        )
    }
}
