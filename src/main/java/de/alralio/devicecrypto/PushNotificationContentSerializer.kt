/*
 * Turns application notification content into UTF-8 JSON bytes. It first maps the content onto the
 * push protocol's wire classes, then encodes them with the default kotlinx Json instance. The
 * mapping walks the optional private message, join reply and death reply parts, and any part
 * missing from the source stays null in the wire object. A server name configured on the
 * serializer is used only where the content itself carries none.
 */
package de.alralio.devicecrypto

import de.alralio.application.notifications.DeathNotificationReplyContent
import de.alralio.application.notifications.JoinNotificationReplyContent
import de.alralio.application.notifications.PrivateMessagePushContent
import de.alralio.application.notifications.PushNotificationContent
import de.alralio.application.notifications.PushPrivateMessageEncryptionContent
import de.alralio.application.notifications.crypto.PushNotificationContentSerializerInterface
import de.alralio.pushprotocol.DeathNotificationReplyContent as WireDeathNotificationReplyContent
import de.alralio.pushprotocol.JoinNotificationReplyContent as WireJoinNotificationReplyContent
import de.alralio.pushprotocol.PrivateMessagePushContent as WirePrivateMessagePushContent
import de.alralio.pushprotocol.PushMessageKeyWrapContent as WirePushMessageKeyWrapContent
import de.alralio.pushprotocol.PushNotificationContent as WirePushNotificationContent
import de.alralio.pushprotocol.PushPrivateMessageEncryptionContent as WirePushPrivateMessageEncryptionContent

import kotlin.text.Charsets

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * serverName defaults to null; when both it and the content's server name are null, the wire
 * serverName is null.
 */
class PushNotificationContentSerializer(
    private val serverName: String? = null,
) : PushNotificationContentSerializerInterface {
    /**
     * Encodes with the default Json configuration, so field names and structure come from the wire
     * classes rather than the application classes.
     */
    override fun serialize(content: PushNotificationContent): ByteArray =
        Json.encodeToString(content.toWireContent(serverName)).toByteArray(Charsets.UTF_8)
}

// The content's own server name takes precedence over the configured one.
private fun PushNotificationContent.toWireContent(serverName: String?): WirePushNotificationContent =
    WirePushNotificationContent(
        title = title,
        body = body,
        categoryIdentifier = categoryIdentifier,
        threadIdentifier = threadIdentifier,
        deepLink = deepLink,
        serverName = this.serverName ?: serverName,
        privateMessage = privateMessage?.toWireContent(),
        joinReply = joinReply?.let {
            // Join and death replies are rebuilt field by field; only the death reply also carries
            // the encourage and tease phrase indexes.
            WireJoinNotificationReplyContent(
                eventId = it.eventId,
                playerId = it.playerId,
                expiresAtEpochMillis = it.expiresAtEpochMillis,
            )
        },
        deathReply = deathReply?.let {
            WireDeathNotificationReplyContent(
                eventId = it.eventId,
                playerId = it.playerId,
                expiresAtEpochMillis = it.expiresAtEpochMillis,
                encouragePhraseIndex = it.encouragePhraseIndex,
                teasePhraseIndex = it.teasePhraseIndex,
            )
        },
    )

/**
 * The nested encryption block is converted as well, so the resulting wire object holds no
 * application types.
 */
private fun PrivateMessagePushContent.toWireContent(): WirePrivateMessagePushContent =
    WirePrivateMessagePushContent(
        messageId = messageId,
        senderUserId = senderUserId,
        senderUsername = senderUsername,
        recipientUserId = recipientUserId,
        sentAtEpochMillis = sentAtEpochMillis,
        encryption = encryption.toWireContent(),
        origin = origin,
        clientMessageId = clientMessageId,
    )

/**
 * keyWrap is read without a null check, and all its fields, including userKeyVersion, are carried
 * over one to one into the wire key wrap.
 */
private fun PushPrivateMessageEncryptionContent.toWireContent(): WirePushPrivateMessageEncryptionContent =
    WirePushPrivateMessageEncryptionContent(
        version = version,
        bodyNonceBase64Url = bodyNonceBase64Url,
        bodyCiphertextBase64Url = bodyCiphertextBase64Url,
        keyWrap = WirePushMessageKeyWrapContent(
            target = keyWrap.target,
            ephemeralPublicKeyBase64Url = keyWrap.ephemeralPublicKeyBase64Url,
            nonceBase64Url = keyWrap.nonceBase64Url,
            ciphertextBase64Url = keyWrap.ciphertextBase64Url,
            userKeyVersion = keyWrap.userKeyVersion,
        ),
    )
