/*
 * Sends a private message from a player to one user, either only through in-game private chat or
 * as an encrypted message stored for both sides' paired devices. `send` checks the text, replays
 * an earlier send that has the same client message id, applies block rules and checks that the
 * recipient can be reached, then builds the message. When message devices exist,
 * `encryptAndAppend` encrypts the body, wraps its content key per target, plans pushes and stores
 * everything in one `appendOnce` call. `send` then delivers in-game, publishes per-device views to
 * live sessions and echoes app-sent text to the sender's in-game chat.
 */
package de.alralio.application.privatemessaging

import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.privatemessaging.keys.UserMessageKeyService
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.server.PlayerPresenceInterface
import de.alralio.domain.messaging.ChatMessageOrigin
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.PrivateMessage
import de.alralio.domain.messaging.PrivateMessageForDevice
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.domain.player.UserId

import java.time.Instant
import java.util.UUID

/**
 * The clock and id generator are injected functions, so the timestamp and message id come from
 * `currentTimeMillis` and `messageId`; when no `pushPlanner` is given, no push is ever queued.
 */
class PrivateMessageSendService(
    private val serverInstallationId: String,
    private val repository: PrivateMessageRepositoryInterface,
    private val devices: DeviceRepositoryInterface,
    private val recipients: PrivateMessageRecipientDirectoryInterface,
    private val encryptor: PrivateMessageEncryptorInterface,
    private val messageKeys: UserMessageKeyService,
    private val sessions: PrivateMessageSessionsInterface,
    private val playerPresence: PlayerPresenceInterface,
    private val privateChat: PrivateChatInterface,
    private val pushPlanner: PrivateMessagePushPlannerInterface? = null,
    private val pushPreferencePolicy: PrivateMessagePushPreferencePolicy = AllowPrivateMessagePushes,
    private val currentTimeMillis: () -> Long = { Instant.now().toEpochMilli() },
    private val messageId: () -> String = { UUID.randomUUID().toString() },
    private val serverNameProvider: suspend () -> String = { "Minecraft" },
    private val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
) {
    // Returns the stored message and, for an app sender, that sender's device view, together with
    // the in-game delivery outcome; a failed rule is reported as
    // `PrivateMessageRejectedException`.
    suspend fun send(
        sender: PlayerSnapshot,
        senderDeviceId: String?,
        recipientUserId: UserId,
        text: String,
        excludingConnectionId: String? = null,
        clientMessageId: String? = null,
    ): PrivateMessageSendResult {
        // Only the trimmed text is checked, encrypted and delivered, so a text of nothing but
        // spaces is rejected as blank.
        val normalizedText = text.trim()
        require(normalizedText.isNotEmpty()) { "A private message must not be blank." }
        // The limit counts UTF-8 bytes rather than characters: 512 two-byte characters give
        // exactly 1024 bytes and pass, while 513 do not. The lambda throws the TOO_LARGE rejection
        // itself, so callers see that error code instead of a plain argument failure.
        require(normalizedText.toByteArray(Charsets.UTF_8).size <= 1024) {
            throw PrivateMessageRejectedException(PrivateMessageErrorCode.TOO_LARGE)
        }
        // A client message id must be non-blank, at most 128 characters and sent together with a
        // sender device id, because the replay identity combines sender, device and client id.
        require(clientMessageId == null || (clientMessageId.isNotBlank() && clientMessageId.length <= 128 && senderDeviceId != null))
        var attempt = 0
        val senderDevice = senderDeviceId?.let { devices.findById(it) }
        // The sender device's readable targets are passed to `findSent` and `appendOnce`; the
        // retry path reloads them when keys change.
        var senderTargets = senderDevice?.let { messageKeys.readableTargets(it) }.orEmpty()
        val identity = clientMessageId?.let { PrivateMessageSendIdentity(sender.id, requireNotNull(senderDeviceId), it) }
        // A send already stored under the same identity returns its stored result, before any
        // recipient, block or reachability check runs again.
        identity?.let { repository.findSent(it, senderTargets) }?.let { return sendReplay(sender, it) }
        val recipient = recipients.findById(recipientUserId)
            ?: throw PrivateMessageRejectedException(PrivateMessageErrorCode.UNKNOWN_RECIPIENT)
        // Having blocked the recipient stops the sender. A recipient who blocked the sender leads
        // only to `withheld`, which hides the message from the recipient without telling the
        // sender.
        if (blocks.hasBlocked(sender.id, recipientUserId)) throw PrivateMessageRejectedException(PrivateMessageErrorCode.BLOCKED)
        val withheld = blocks.hasBlocked(recipientUserId, sender.id)
        // Only an entry with the matching id that is also marked online counts as an online
        // recipient.
        val onlineRecipient = playerPresence.onlinePlayers().firstOrNull { it.id == recipientUserId && it.online }
        val participantIds = setOf(sender.id, recipientUserId)
        // Device lists may repeat an id, so they are de-duplicated by device id before they are
        // filtered or wrapped.
        var participantDevices = devices.activeMessageDevicesByUserIds(participantIds).distinctBy(PairedDevice::id)
        val recipientDevices = participantDevices.filter { it.userId == recipientUserId }
        // A recipient counts as reachable when they are online in game or have at least one active
        // message device.
        if (onlineRecipient == null && recipientDevices.isEmpty()) {
            throw PrivateMessageRejectedException(PrivateMessageErrorCode.RECIPIENT_UNREACHABLE)
        }
        // The origin is APP whenever a sender device id was given and MINECRAFT otherwise.
        val message = PrivateMessage(messageId(), sender.id, recipientUserId, currentTimeMillis(), if (senderDeviceId == null) ChatMessageOrigin.MINECRAFT else ChatMessageOrigin.APP, clientMessageId)
        if (participantDevices.isEmpty()) {
            // Without message devices on either side, the message only goes through in-game private chat and is not stored.
            val delivery = if (withheld) {
                // When withheld, nothing is sent in game; the result only reflects whether the
                // recipient is online, so it matches what an unblocked send would report.
                if (onlineRecipient != null) PrivateChatDeliveryResult.DELIVERED else PrivateChatDeliveryResult.RECIPIENT_OFFLINE
            } else {
                privateChat.sendPrivateChatToUser(sender.username, recipientUserId, normalizedText)
            }
            return PrivateMessageSendResult(message, null, delivery, persisted = false, recipientUsername = recipient.username, senderUsername = sender.username)
        }
        // An app sender's device must be one of the active devices, otherwise no key wrap could
        // let it read its own message.
        if (senderDeviceId != null && participantDevices.none { it.id == senderDeviceId }) {
            throw PrivateMessageRejectedException(PrivateMessageErrorCode.ENCRYPTION_KEY_UNAVAILABLE)
        }
        var encrypted: Pair<Map<String, PrivateMessageForDevice>, PrivateMessageAppendResult>? = null
        while (encrypted == null) {
            try {
                // Seals the body and key wraps, then appends the message once.
                encrypted = encryptAndAppend(
                    message, normalizedText, participantDevices, participantIds,
                    recipientOffline = onlineRecipient == null,
                    senderUsername = sender.username,
                    recipientLocale = recipient.minecraftLocale,
                    identity = identity,
                    senderTargets = senderTargets,
                    withheld = withheld,
                )
            } catch (exception: MessageKeysChangedException) {
                // The device keys changed meanwhile: reload the devices and the sender's readable
                // targets and try again, giving up after MAX_ENCRYPTION_ATTEMPTS attempts.
                if (++attempt >= MAX_ENCRYPTION_ATTEMPTS) throw exception
                participantDevices = devices.activeMessageDevicesByUserIds(participantIds).distinctBy(PairedDevice::id)
                senderTargets = senderDevice?.let { messageKeys.readableTargets(it) }.orEmpty()
            }
        }
        val (viewsByDevice, result) = requireNotNull(encrypted)
        // `inserted` is false when a concurrent send with the same identity stored first; the
        // stored copy is then returned as a replay, and no delivery or publish happens a second
        // time.
        if (!result.inserted) return sendReplay(sender, requireNotNull(result.message))
        // In-game delivery is tried only for an online, non-withholding recipient; a withheld
        // online recipient is reported as DELIVERED.
        val nativeDelivery = when {
            onlineRecipient == null -> PrivateChatDeliveryResult.RECIPIENT_OFFLINE
            withheld -> PrivateChatDeliveryResult.DELIVERED
            else -> privateChat.sendPrivateChatToUser(sender.username, recipientUserId, normalizedText)
        }
        val recipientDeviceIds = participantDevices.filter { it.userId == recipientUserId }.map(PairedDevice::id).toSet()
        // When withheld, the recipient's devices get no live view, although the stored message
        // still contains their key wraps.
        val liveViews = if (withheld) viewsByDevice.filterKeys { it !in recipientDeviceIds } else viewsByDevice
        sessions.publish(liveViews, sender.username, recipient.username, excludingConnectionId)
        // An app-sent message is echoed to the sender's own in-game chat.
        if (senderDeviceId != null && sender.id != recipientUserId) {
            privateChat.echoSentPrivateChat(sender.id, recipient.username, normalizedText)
        }
        // The sender's own device view is returned only for an app send; for a Minecraft send it
        // is null.
        return PrivateMessageSendResult(message, senderDeviceId?.let(viewsByDevice::get), nativeDelivery, persisted = true, recipientUsername = recipient.username, senderUsername = sender.username)
    }

    // Encrypts the body once, wraps its content key for each target in the wrap plan, and builds
    // one view per device, which pairs the body with that device's wrap. The result of
    // `appendOnce` is returned with those views.
    private suspend fun encryptAndAppend(
        message: PrivateMessage,
        text: String,
        participantDevices: List<PairedDevice>,
        participantIds: Set<UserId>,
        recipientOffline: Boolean,
        senderUsername: String,
        recipientLocale: String?,
        identity: PrivateMessageSendIdentity?,
        senderTargets: List<MessageKeyTarget>,
        withheld: Boolean,
    ): Pair<Map<String, PrivateMessageForDevice>, PrivateMessageAppendResult> {
        val recipientDevices = participantDevices.filter { it.userId == message.recipientUserId }
        val plan = messageKeys.wrapPlan(participantDevices, participantIds)
        val plaintext = text.toByteArray(Charsets.UTF_8)
        val encrypted = try {
            encryptor.encryptBody(serverInstallationId, message, plaintext)
        } finally {
            // The plaintext is no longer needed once the body is encrypted.
            plaintext.fill(0)
        }
        val (wraps, pushDeliveries) = try {
            // Builds one wrap per target in the plan; views and the stored message share these
            // wraps.
            val wraps = plan.recipients.map { item -> encryptor.wrapContentKey(serverInstallationId, message, encrypted.contentKey, item.target, item.publicKeyBase64Url) }
            val connectedDeviceIds = sessions.connectedDeviceIds(participantIds)
            // Pushes go only to an offline recipient's devices without a live session,
            // and never while the recipient has blocked the sender.
            val pushAllowed = !withheld &&
                pushPreferencePolicy.allows(recipientUserId = message.recipientUserId, senderUserId = message.senderUserId)
            // Pushes are planned only when the recipient is not online in game and both the block
            // state and the push preference policy allow them.
            val pushDeliveries = if (recipientOffline && pushAllowed) {
                recipientDevices
                    .filterNot { it.id in connectedDeviceIds }
                    .filter { it.pushTarget != null }
                    .mapNotNull { device ->
                        val wrap = wraps.firstOrNull { candidate -> candidate.target == MessageKeyTarget.Device(device.id) }
                            ?: encryptor.wrapContentKey(serverInstallationId, message, encrypted.contentKey, MessageKeyTarget.Device(device.id), device.encryptionKey.publicKeyBase64Url)
                        // Without a planner no push is queued.
                        pushPlanner?.plan(PrivateMessagePushRequest(message, senderUsername, device, PrivateMessageForDevice(message, encrypted.body, wrap), recipientLocale, serverNameProvider()))
                    }
            } else {
                emptyList()
            }
            wraps to pushDeliveries
        } finally {
            // The content key is cleared only after the plan wraps and any push wraps have been
            // made, even when one of them fails.
            encrypted.contentKey.fill(0)
        }
        val views = linkedMapOf<String, PrivateMessageForDevice>()
        for (device in participantDevices) {
            val target = plan.targetFor(device)
            // `first` throws if the plan gives a device a target that has no wrap, so every
            // participant device must map to a target in the plan.
            val wrap = wraps.first { it.target == target }
            views[device.id] = PrivateMessageForDevice(message, encrypted.body, wrap)
        }
        // The body, wraps, planned pushes and identity are stored in a single call, so a duplicate
        // identity is detected at the point of storage.
        val result = repository.appendOnce(
            message, encrypted.body, wraps, pushDeliveries, identity, senderTargets,
        )
        return views to result
    }

    private suspend fun sendReplay(sender: PlayerSnapshot, stored: PrivateMessageForDevice): PrivateMessageSendResult {
        val message = stored.message
        // When the recipient can no longer be found, the result falls back to the raw user id
        // value as the recipient name.
        val recipient = recipients.findById(message.recipientUserId)?.username ?: message.recipientUserId.value
        // A replayed send does not repeat the in-game chat delivery and reports the recipient as offline.
        return PrivateMessageSendResult(message, stored, PrivateChatDeliveryResult.RECIPIENT_OFFLINE, persisted = true, recipientUsername = recipient, senderUsername = sender.username)
    }

    private companion object {
        /**
         * Each key-change failure increments `attempt`, and the third one rethrows: failures at 1
         * and 2 retry, so encryption is tried at most three times.
         */
        const val MAX_ENCRYPTION_ATTEMPTS = 3
    }
}
