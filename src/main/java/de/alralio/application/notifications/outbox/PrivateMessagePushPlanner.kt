/*
 * Turns a private-message push request into an outbox delivery for one recipient device. It
 * serializes a localized notification that carries the message body and key wrap as they are
 * already encrypted for the recipient. It then encrypts that serialized plaintext for the device's
 * public key and packages the ciphertext with the device's push route. The expiry is computed once
 * and used by both the encryption request and the delivery. The plaintext buffer is zeroed whether
 * encryption succeeds or throws.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.localization.PushMessages
import de.alralio.application.notifications.PrivateMessagePushContent
import de.alralio.application.notifications.PushMessageKeyWrapContent
import de.alralio.application.notifications.PushNotificationContent
import de.alralio.application.notifications.PushPrivateMessageEncryptionContent
import de.alralio.application.notifications.crypto.PushNotificationContentSerializerInterface
import de.alralio.application.notifications.crypto.PushPayloadEncryptionRequest
import de.alralio.application.notifications.crypto.PushPayloadEncryptorInterface
import de.alralio.application.privatemessaging.PrivateMessagePushPlannerInterface
import de.alralio.application.privatemessaging.PrivateMessagePushRequest
import de.alralio.application.push.OnlinePlayerDelivery
import de.alralio.application.push.PushEncryptedPayload
import de.alralio.application.push.PushNotificationKind
import de.alralio.application.push.PushOutboxDelivery
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.PrivateMessageForDevice
import java.time.Clock
import java.util.UUID

class PrivateMessagePushPlanner(
    private val installationId: String,
    private val encryptor: PushPayloadEncryptorInterface,
    private val contentSerializer: PushNotificationContentSerializerInterface,
    private val messages: PushMessages = PushMessages(),
    private val clock: Clock = Clock.systemUTC(),
) : PrivateMessagePushPlannerInterface {
    /**
     * Returns null only when the device has no push target; exceptions from the serializer or
     * encryptor are not caught and reach the caller, and no delivery is produced.
     */
    override fun plan(request: PrivateMessagePushRequest): PushOutboxDelivery? {
        val device = request.recipientDevice
        val target = device.pushTarget ?: return null
        val recipientKey = device.encryptionKey
        // The expiry is the message's send time plus the private-message lifetime. For example, a
        // message sent at 1,000 ms with a 60,000 ms lifetime expires at 61,000 ms.
        val expiresAt = request.message.sentAtEpochMillis +
            PushNotificationKind.PRIVATE_MESSAGE.lifetimeMillis
        // The title is the sender's name and the body text is looked up by the recipient's locale.
        // Thread id and deep link are keyed by the sender's user id, so messages from one sender
        // share them. The server name is passed positionally as the last argument.
        val plaintext = contentSerializer.serialize(
            PushNotificationContent(
                title = request.senderUsername,
                body = messages.text(request.recipientLocale, "private_message.new"),
                categoryIdentifier = "ALRALIO_PRIVATE_MESSAGE",
                threadIdentifier = "private-message-${request.message.senderUserId.value}",
                deepLink = "alralio://messages/${request.message.senderUserId.value}",
                privateMessage = PrivateMessagePushContent(
                    messageId = request.message.id,
                    senderUserId = request.message.senderUserId.value,
                    senderUsername = request.senderUsername,
                    recipientUserId = request.message.recipientUserId.value,
                    sentAtEpochMillis = request.message.sentAtEpochMillis,
                    origin = request.message.origin?.name,
                    clientMessageId = request.message.clientMessageId,
                    encryption = request.recipientView.toPushContent(),
                ),
                request.serverName,
            ),
        )
        // The try/finally makes the plaintext wipe run even when encrypt throws; the exception
        // still propagates. Here the thread id is the message id, not the sender-based thread id
        // used inside the content.
        val encrypted = try {
            encryptor.encrypt(
                PushPayloadEncryptionRequest(
                    installationId = installationId,
                    recipientId = device.id,
                    notificationId = request.message.id,
                    expiresAtEpochMillis = expiresAt,
                    recipientKeyId = recipientKey.keyId,
                    recipientPublicKeyBase64Url = recipientKey.publicKeyBase64Url,
                    plaintext = plaintext,
                ),
            )
        } finally {
            // Overwrites the serialized cleartext with zeros so it does not stay in memory after
            // encryption.
            plaintext.fill(0)
        }
        // Each call gets a fresh random id, so planning the same message twice gives two outbox
        // records that share notificationId and sourceMessageId (both the message id). The creation time
        // comes from the injected clock, so tests can fix it.
        return PushOutboxDelivery(
            id = UUID.randomUUID().toString(),
            sourceEventId = null,
            sourceMessageId = request.message.id,
            notificationId = request.message.id,
            kind = PushNotificationKind.PRIVATE_MESSAGE,
            recipientDeviceId = device.id,
            recipientUserId = device.userId,
            provider = target.provider,
            pushToken = target.token,
            apnsEnvironment = target.apnsEnvironment,
            expiresAtEpochMillis = expiresAt,
            onlinePlayerDelivery = OnlinePlayerDelivery.ALLOW,
            encryptedPayload = PushEncryptedPayload(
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

/**
 * Copies the recipient's encrypted body and key wrap into push content. The target type is "USER"
 * for a User key target and "DEVICE" for any other target. The target key version is set only for
 * User targets and is null otherwise.
 */
private fun PrivateMessageForDevice.toPushContent(): PushPrivateMessageEncryptionContent =
    PushPrivateMessageEncryptionContent(
        version = body.version,
        bodyNonceBase64Url = body.nonceBase64Url,
        bodyCiphertextBase64Url = body.ciphertextBase64Url,
        keyWrap = PushMessageKeyWrapContent(
            target = if (keyWrap.target is MessageKeyTarget.User) "USER" else "DEVICE",
            ephemeralPublicKeyBase64Url = keyWrap.ephemeralPublicKeyBase64Url,
            nonceBase64Url = keyWrap.nonceBase64Url,
            ciphertextBase64Url = keyWrap.ciphertextBase64Url,
            userKeyVersion = (keyWrap.target as? MessageKeyTarget.User)?.version,
        ),
    )
