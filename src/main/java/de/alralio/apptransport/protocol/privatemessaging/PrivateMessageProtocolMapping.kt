/*
 * Converts application and domain private-messaging objects into the protocol payloads sent to
 * clients, each as an extension function. Nested values reuse the other converters: a message's
 * key wrap goes through MessageKeyWrap.toPayload, and a conversation's latest message goes through
 * PrivateMessageForDevice.toPayload. Enums cross layers by name through valueOf, so the protocol
 * enums must contain every name the domain enums use, or valueOf throws IllegalArgumentException
 * during mapping.
 */
package de.alralio.apptransport.protocol.privatemessaging

import de.alralio.application.privatemessaging.LinkedPlayerCandidate
import de.alralio.application.privatemessaging.keys.MessageKeyState
import de.alralio.application.privatemessaging.keys.UserMessageKeyGrantForDevice
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.MessageKeyWrap
import de.alralio.domain.messaging.PrivateConversation
import de.alralio.domain.messaging.PrivateMessageForDevice
import de.alralio.protocol.chat.ChatMessageOrigin as ProtocolChatMessageOrigin
import de.alralio.protocol.privatemessaging.DeviceAwaitingGrantPayload
import de.alralio.protocol.privatemessaging.EncryptedPrivateMessagePayload
import de.alralio.protocol.privatemessaging.LinkedPlayerPayload
import de.alralio.protocol.privatemessaging.MessageKeyStatePayload
import de.alralio.protocol.privatemessaging.MessageKeyVersionPayload
import de.alralio.protocol.privatemessaging.MessageKeyWrapPayload
import de.alralio.protocol.privatemessaging.MessageKeyWrapTargetPayload
import de.alralio.protocol.privatemessaging.PrivateConversationPayload
import de.alralio.protocol.privatemessaging.PrivateMessagePayload
import de.alralio.protocol.privatemessaging.UserMessageKeyGrantPayload
import de.alralio.protocol.server.MinecraftSkinModelPayload

/**
 * Every target that is not MessageKeyTarget.User becomes DEVICE. userKeyVersion takes the User
 * target's version and is null for any other target, so a device wrap never carries a user key
 * version.
 */
internal fun MessageKeyWrap.toPayload(): MessageKeyWrapPayload {
    return MessageKeyWrapPayload(
        target = if (target is MessageKeyTarget.User) MessageKeyWrapTargetPayload.USER else MessageKeyWrapTargetPayload.DEVICE,
        ephemeralPublicKeyBase64Url = ephemeralPublicKeyBase64Url,
        nonceBase64Url = nonceBase64Url,
        ciphertextBase64Url = ciphertextBase64Url,
        userKeyVersion = (target as? MessageKeyTarget.User)?.version,
    )
}

/**
 * The first constructor argument is always false here. currentVersion and
 * currentPublicKey both become null when there is no current key. Devices awaiting a
 * grant and the key versions are mapped one to one, keeping list order.
 */
internal fun MessageKeyState.toPayload(): MessageKeyStatePayload {
    return MessageKeyStatePayload(
        false,
        rotationRequired = rotationRequired,
        acknowledgedVersions = acknowledgedVersions,
        pendingGrantVersions = pendingGrantVersions,
        devicesAwaitingGrant = devicesAwaitingGrant.map { device ->
            DeviceAwaitingGrantPayload(
                deviceId = device.deviceId,
                deviceEncryptionPublicKey = device.deviceEncryptionPublicKeyBase64Url,
                missingVersions = device.missingVersions,
            )
        },
        currentVersion = current?.version,
        currentPublicKey = current?.publicKeyBase64Url,
        versions = versions.map { key ->
            MessageKeyVersionPayload(
                version = key.version,
                publicKey = key.publicKeyBase64Url,
            )
        },
    )
}

/**
 * Combines the grant's wrap material (ephemeral key, nonce, ciphertext) with the public key held
 * next to it, which is sent as publicKey.
 */
internal fun UserMessageKeyGrantForDevice.toPayload(): UserMessageKeyGrantPayload {
    return UserMessageKeyGrantPayload(
        version = grant.version,
        publicKey = publicKeyBase64Url,
        createdByDeviceId = grant.createdByDeviceId,
        ephemeralPublicKeyBase64Url = grant.ephemeralPublicKeyBase64Url,
        nonceBase64Url = grant.nonceBase64Url,
        ciphertextBase64Url = grant.ciphertextBase64Url,
    )
}

/**
 * The usernames default to null because the mapped message fields hold only user ids; callers that
 * know the names pass them in. The body goes out as encryption. A null origin stays null,
 * and any other origin is matched to the protocol enum by name.
 */
internal fun PrivateMessageForDevice.toPayload(
    senderUsername: String? = null,
    recipientUsername: String? = null,
): PrivateMessagePayload {
    return PrivateMessagePayload(
        messageId = message.id,
        senderUserId = message.senderUserId.value,
        recipientUserId = message.recipientUserId.value,
        sentAtEpochMillis = message.sentAtEpochMillis,
        encryption = EncryptedPrivateMessagePayload(
            version = body.version,
            bodyNonceBase64Url = body.nonceBase64Url,
            bodyCiphertextBase64Url = body.ciphertextBase64Url,
            keyWrap = keyWrap.toPayload(),
        ),
        senderUsername = senderUsername,
        recipientUsername = recipientUsername,
        origin = message.origin?.let { origin -> ProtocolChatMessageOrigin.valueOf(origin.name) },
        clientMessageId = message.clientMessageId,
    )
}

/**
 * latestMessage is mapped with the default arguments, so its sender and recipient usernames are
 * always null; only peerUsername carries a name. A missing latest message stays null.
 */
internal fun PrivateConversation.toPayload(): PrivateConversationPayload {
    return PrivateConversationPayload(
        peerUserId = peerUserId.value,
        peerUsername = peerUsername,
        latestMessage = latestMessage?.toPayload(),
    )
}

/**
 * appRole is sent as its enum name string, or null when there is no role. skinModel is matched to
 * MinecraftSkinModelPayload by name, and a null model passes through.
 */
internal fun LinkedPlayerCandidate.toLinkedPayload(): LinkedPlayerPayload {
    return LinkedPlayerPayload(
        playerId = player.id.value,
        playerName = player.username,
        online = player.online,
        hasActiveDevice = hasActiveDevice,
        appRole = appRole?.name,
        skinIdentifier = player.skinIdentifier,
        skinModel = player.skinModel?.let { model -> MinecraftSkinModelPayload.valueOf(model.name) },
        onlineSinceEpochMillis = onlineSinceEpochMillis,
    )
}
