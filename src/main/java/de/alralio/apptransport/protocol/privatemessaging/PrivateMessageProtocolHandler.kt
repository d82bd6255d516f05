/*
 * Routes private-messaging requests from an app connection to the messaging and key services, and
 * wraps each result in a server envelope carrying the caller's request id. handle first resolves
 * the approved paired device for the connection, then dispatches on the message type; every branch
 * decodes its JSON payload with the shared Json instance. Each key-management write answers with a
 * key state read after the write completes. The three list requests share one keyset-paging
 * scheme: ask for one row beyond the limit, return only the limit, and build the next cursor from
 * the last returned row.
 */
package de.alralio.apptransport.protocol.privatemessaging

import de.alralio.application.privatemessaging.LinkedPlayerCandidate
import de.alralio.application.privatemessaging.PrivateMessageErrorCode
import de.alralio.application.privatemessaging.PrivateMessageRejectedException
import de.alralio.application.privatemessaging.keys.UserMessageKeyGrantForDevice
import de.alralio.application.privatemessaging.keys.UserMessageKeyGrantUpload
import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.devices.PairedDevice
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.domain.messaging.PrivateConversation
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.privatemessaging.AcknowledgeUserMessageKeysPayload
import de.alralio.protocol.privatemessaging.GetLinkedPlayersPayload
import de.alralio.protocol.privatemessaging.GetPrivateConversationsPayload
import de.alralio.protocol.privatemessaging.GetPrivateMessageHistoryPayload
import de.alralio.protocol.privatemessaging.LinkedPlayersPagePayload
import de.alralio.protocol.privatemessaging.PrivateConversationsPagePayload
import de.alralio.protocol.privatemessaging.PrivateMessageHistoryPagePayload
import de.alralio.protocol.privatemessaging.RegisterUserMessageKeyPayload
import de.alralio.protocol.privatemessaging.RejectUserMessageKeyGrantPayload
import de.alralio.protocol.privatemessaging.RotateUserMessageKeyPayload
import de.alralio.protocol.privatemessaging.SendPrivateMessagePayload
import de.alralio.protocol.privatemessaging.UploadUserMessageKeyGrantsPayload
import de.alralio.protocol.privatemessaging.UserMessageKeyGrantUploadPayload
import de.alralio.protocol.privatemessaging.UserMessageKeyGrantsPayload

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PrivateMessageProtocolHandler(
    private val collaborators: PrivateMessageCollaborators,
    private val access: ProtocolAccessGuard,
    private val sessions: TransportSessionRegistry,
    private val json: Json,
) {
    /**
     * Decode errors, failed require checks and service rejections are not caught here and
     * propagate to the caller. Only a missing approved device and an unsupported type become
     * return values in this method.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // From here on, the device supplies both the user id and the device id for every branch,
        // so each request acts as that device's user.
        val device = access.requireApprovedDevice(connectionId, message)
            ?: return unauthenticated(message)
        return when (message.type) {
            MessageType.SEND_PRIVATE_MESSAGE -> send(connectionId, message, collaborators, device)
            MessageType.GET_PRIVATE_CONVERSATIONS -> conversations(message, collaborators, device)
            MessageType.GET_PRIVATE_MESSAGE_HISTORY -> history(message, collaborators, device)
            MessageType.GET_LINKED_PLAYERS -> linkedPlayers(message, collaborators, device)
            // This read calls requestState, while the write branches below re-read through
            // keyState, which calls state.
            MessageType.GET_MESSAGE_KEY_STATE -> response(
                message.requestId,
                MessageType.MESSAGE_KEY_STATE,
                collaborators.messageKeys.requestState(device).toPayload(),
            )
            MessageType.REGISTER_USER_MESSAGE_KEY -> {
                val payload = json.decodeFromString<RegisterUserMessageKeyPayload>(message.payload)
                collaborators.messageKeys.register(device, payload.publicKey)
                keyState(message, collaborators, device)
            }
            MessageType.ACKNOWLEDGE_USER_MESSAGE_KEYS -> {
                val payload = json.decodeFromString<AcknowledgeUserMessageKeysPayload>(message.payload)
                // Turning the versions into a set collapses duplicate versions sent by the client.
                collaborators.messageKeys.acknowledge(device, payload.versions.toSet())
                keyState(message, collaborators, device)
            }
            MessageType.ROTATE_USER_MESSAGE_KEY -> {
                val payload = json.decodeFromString<RotateUserMessageKeyPayload>(message.payload)
                // The new version, the new public key and the grants for that version travel in
                // one call. Each grant is first converted to the application-layer upload type.
                collaborators.messageKeys.rotate(
                    device,
                    payload.version,
                    payload.publicKey,
                    payload.grants.map { it.toUpload() },
                )
                keyState(message, collaborators, device)
            }
            MessageType.UPLOAD_USER_MESSAGE_KEY_GRANTS -> {
                val payload = json.decodeFromString<UploadUserMessageKeyGrantsPayload>(message.payload)
                collaborators.messageKeys.uploadGrants(
                    device,
                    payload.grants.map { it.toUpload() },
                )
                keyState(message, collaborators, device)
            }
            MessageType.REJECT_USER_MESSAGE_KEY_GRANT -> {
                val payload = json.decodeFromString<RejectUserMessageKeyGrantPayload>(message.payload)
                // The grant being rejected is named by its version together with its ciphertext,
                // not by version alone.
                collaborators.messageKeys.rejectGrant(device, payload.version, payload.ciphertextBase64Url)
                keyState(message, collaborators, device)
            }
            MessageType.GET_USER_MESSAGE_KEY_GRANTS -> response(
                message.requestId,
                MessageType.USER_MESSAGE_KEY_GRANTS,
                UserMessageKeyGrantsPayload(
                    collaborators.messageKeys.grants(device).map(UserMessageKeyGrantForDevice::toPayload),
                ),
            )
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }
    }

    private suspend fun send(
        connectionId: String,
        message: ClientEnvelope,
        collaborators: PrivateMessageCollaborators,
        device: PairedDevice,
    ): ServerEnvelope {
        val payload = json.decodeFromString<SendPrivateMessagePayload>(message.payload)
        // The sender is resolved from the device's user before anything is sent. A null result
        // stops the request with UNKNOWN_USER.
        val sender = collaborators.playerResolver(device.userId)
            ?: throw SecurityRejectedException(SecurityErrorCode.UNKNOWN_USER)
        // The connection id and the client's message id go to the send service along with the text
        // and the recipient.
        val result = collaborators.sendService.send(
            sender,
            device.id,
            UserId(payload.recipientUserId),
            payload.text,
            connectionId,
            payload.clientMessageId,
        )
        // This rejection is raised only after sendService.send has already returned.
        val view = result.senderView
            ?: throw PrivateMessageRejectedException(PrivateMessageErrorCode.ENCRYPTION_KEY_UNAVAILABLE)
        return response(
            message.requestId,
            MessageType.PRIVATE_MESSAGE_SENT,
            view.toPayload(result.senderUsername, result.recipientUsername),
        )
    }

    private suspend fun conversations(
        message: ClientEnvelope,
        collaborators: PrivateMessageCollaborators,
        device: PairedDevice,
    ): ServerEnvelope {
        val payload = json.decodeFromString<GetPrivateConversationsPayload>(message.payload)
        // The client's limit must be between 1 and PAGE_LIMIT; 0 or 51 throws
        // IllegalArgumentException. Because of the extra row, the query itself can ask for up to
        // 51.
        require(payload.limit in 1..PAGE_LIMIT)
        // With no cursor the first page is read, since both the timestamp bound and the id bound
        // passed below are null.
        val cursor = PrivateMessageCursorCodec.decodeMessage(payload.cursor)
        // One extra row is fetched to tell whether another page follows.
        val rows = collaborators.queryService.conversations(
            userId = device.userId,
            readableTargets = collaborators.messageKeys.readableTargets(device),
            beforeSentAtEpochMillis = cursor?.timestamp,
            beforeMessageId = cursor?.id,
            limit = payload.limit + 1,
            sourceTargets = if (payload.includeLockedHistory) {
                // Locked-history targets come from the keys of the missing-key-source map. They
                // are looked up only when the client asked for locked history.
                collaborators.messageKeys.missingKeySources(device).keys
            } else emptySet(),
            includeLockedHistory = payload.includeLockedHistory,
        )
        // For example, with limit 20 the query asks for 21 rows. If 21 come back, 20 are returned,
        // hasMore is true and the cursor comes from row 20. If only 15 come back, hasMore is false
        // and nextCursor is null.
        val page = rows.take(payload.limit)
        return response(
            message.requestId,
            MessageType.PRIVATE_CONVERSATIONS_PAGE,
            PrivateConversationsPagePayload(
                conversations = page.map(PrivateConversation::toPayload),
                nextCursor = page.lastOrNull()?.takeIf { rows.size > page.size }?.let {
                    // The cursor pairs the last row's activity time with its id, so rows that
                    // share a timestamp can still be told apart on the next page.
                    PrivateMessageCursorCodec.encode(MessageCursor(it.activityAt, it.activityId))
                },
                hasMore = rows.size > page.size
            ),
        )
    }

    private suspend fun history(
        message: ClientEnvelope,
        collaborators: PrivateMessageCollaborators,
        device: PairedDevice,
    ): ServerEnvelope {
        val payload = json.decodeFromString<GetPrivateMessageHistoryPayload>(message.payload)
        require(payload.limit in 1..PAGE_LIMIT)
        val cursor = PrivateMessageCursorCodec.decodeMessage(payload.cursor)
        // The readable targets are computed once and reused by both the locked-target check and
        // the history query.
        val targets = collaborators.messageKeys.readableTargets(device)
        val peer = UserId(payload.peerUserId)
        val lockedTargets = collaborators.queryService.lockedTargets(device.userId, peer, targets)
        // The missing-key map is read only when some target is locked. For example, locked targets
        // A and B with sources A to ["Phone", "Laptop"] and B to ["Phone"] give the device names
        // ["Laptop", "Phone"].
        val sourceDeviceNames = if (lockedTargets.isEmpty()) emptyList()
        else collaborators.messageKeys.missingKeySources(device).let { sources ->
            lockedTargets.flatMap { sources[it].orEmpty() }.distinct().sorted()
        }
        val rows = collaborators.queryService.history(
            userId = device.userId,
            readableTargets = targets,
            peerUserId = peer,
            beforeSentAtEpochMillis = cursor?.timestamp,
            beforeMessageId = cursor?.id,
            limit = payload.limit + 1,
        )
        val page = rows.take(payload.limit)
        // hasLockedHistory is either true or null, never false. sourceDeviceNames is either a
        // non-empty list or null.
        return response(
            message.requestId,
            MessageType.PRIVATE_MESSAGE_HISTORY_PAGE,
            PrivateMessageHistoryPagePayload(
                messages = page.map { it.toPayload() },
                nextCursor = page.lastOrNull()?.takeIf { rows.size > page.size }?.message?.let {
                    PrivateMessageCursorCodec.encode(MessageCursor(it.sentAtEpochMillis, it.id))
                },
                hasMore = rows.size > page.size,
                hasLockedHistory = lockedTargets.isNotEmpty().takeIf { it },
                sourceDeviceNames = sourceDeviceNames.takeIf { it.isNotEmpty() },
            ),
        )
    }

    private suspend fun linkedPlayers(
        message: ClientEnvelope,
        collaborators: PrivateMessageCollaborators,
        device: PairedDevice,
    ): ServerEnvelope {
        val payload = json.decodeFromString<GetLinkedPlayersPayload>(message.payload)
        require(payload.limit in 1..PAGE_LIMIT)
        // A null query skips this check. A non-null query longer than 64 characters throws.
        payload.query?.let { require(it.length <= 64) }
        // Player pages use their own cursor shape, a username plus a user id, rather than a
        // timestamp plus an id.
        val cursor = PrivateMessageCursorCodec.decodePlayer(payload.cursor)
        val rows = collaborators.queryService.linkedPlayers(
            query = payload.query,
            afterUsername = cursor?.username,
            afterPlayerId = cursor?.id?.let { UserId(it) },
            limit = payload.limit + 1,
        )
        val page = rows.take(payload.limit)
        return response(
            message.requestId,
            MessageType.LINKED_PLAYERS_PAGE,
            LinkedPlayersPagePayload(
                players = page.map(LinkedPlayerCandidate::toLinkedPayload),
                nextCursor = page.lastOrNull()?.takeIf { rows.size > page.size }?.let {
                    // The cursor stores the last player's username and raw id. The next query
                    // resumes after that pair.
                    PrivateMessageCursorCodec.encode(LinkedPlayerCursor(it.player.username, it.player.id.value))
                },
                hasMore = rows.size > page.size
            ),
        )
    }

    /**
     * Shared by every key-management write, so the client always receives the state as it stands
     * after its own change.
     */
    private suspend fun keyState(
        message: ClientEnvelope,
        collaborators: PrivateMessageCollaborators,
        device: PairedDevice,
    ): ServerEnvelope = response(
        message.requestId,
        MessageType.MESSAGE_KEY_STATE,
        collaborators.messageKeys.state(device).toPayload(),
    )

    /**
     * A positional copy, so the argument order must stay in step with the
     * UserMessageKeyGrantUpload constructor.
     */
    private fun UserMessageKeyGrantUploadPayload.toUpload(): UserMessageKeyGrantUpload =
        UserMessageKeyGrantUpload(deviceId, version, ephemeralPublicKeyBase64Url, nonceBase64Url, ciphertextBase64Url)

    /**
     * The reply keeps the original request id, so the client can match the error to the request it
     * sent.
     */
    private fun unauthenticated(message: ClientEnvelope): ServerEnvelope =
        response(message.requestId, MessageType.ERROR, ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED))

    /**
     * reified lets encodeToString pick the serializer for the concrete payload type at each call
     * site. The payload is embedded as an encoded JSON string.
     */
    private inline fun <reified Payload : Any> response(
        requestId: String,
        type: MessageType,
        payload: Payload,
    ): ServerEnvelope = ServerEnvelope(2, requestId = requestId, type = type, payload = json.encodeToString(payload))

    private companion object {
        // Caps the client-supplied page size for all three list requests.
        const val PAGE_LIMIT: Int = 50
    }
}
