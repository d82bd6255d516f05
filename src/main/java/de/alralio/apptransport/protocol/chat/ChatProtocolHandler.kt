/*
 * Serves the app's global chat. handle first checks the CHAT_SEND permission, then either sends a
 * message through the chat service or reads one page of chat history. A sent message reaches every
 * other session through the chat service, and the sender's own connection gets it back as the reply.
 * History pages follow the keyset scheme of the other list requests: ask for one row beyond the
 * limit, return only the limit, and build the next cursor from the last returned row. Messages from
 * senders the viewer blocks are masked the same way TransportClientSessions masks live messages.
 */
package de.alralio.apptransport.protocol.chat

import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.apptransport.protocol.privatemessaging.MessageCursor
import de.alralio.domain.messaging.ChatMessage
import de.alralio.domain.messaging.ChatMessageOrigin
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.chat.ChatHistoryPagePayload
import de.alralio.protocol.chat.GetChatHistoryPayload
import de.alralio.protocol.chat.SendChatMessagePayload
import kotlinx.serialization.json.Json
import java.util.UUID

internal class ChatProtocolHandler(
    private val collaborators: ChatCollaborators,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
    private val sessions: TransportSessionRegistry,
) {
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val device = access.requirePermission(connectionId, message, AlraLioPermission.CHAT_SEND)
            ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        return when (message.type) {
            MessageType.SEND_CHAT_MESSAGE -> send(connectionId, message, device.userId)
            MessageType.GET_CHAT_HISTORY -> history(connectionId, message, device.userId)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }
    }

    private suspend fun send(connectionId: String, message: ClientEnvelope, userId: UserId): ServerEnvelope {
        val payload = json.decodeFromString<SendChatMessagePayload>(message.payload)
        // An unknown user cannot be named as a sender, so the request stops with UNKNOWN_USER.
        val sender = collaborators.playerResolver(userId)
            ?: throw SecurityRejectedException(SecurityErrorCode.UNKNOWN_USER)
        val sent = ChatMessage(
            id = UUID.randomUUID().toString(),
            sender = sender.id,
            senderUsername = sender.username,
            text = payload.text,
            sentAtEpochMillis = System.currentTimeMillis(),
            origin = ChatMessageOrigin.APP,
        )
        // The sending connection is left out of the broadcast, because it receives the message as
        // the reply below.
        collaborators.chatService.send(
            sender,
            sent.text,
            sent.sentAtEpochMillis,
            messageId = sent.id,
            excludingConnectionId = connectionId,
        )
        return responses.response(
            message.requestId,
            MessageType.CHAT_MESSAGE,
            TransportClientSessions.chatPayload(sent, blockedForLocale = null),
        )
    }

    private suspend fun history(connectionId: String, message: ClientEnvelope, userId: UserId): ServerEnvelope {
        val payload = json.decodeFromString<GetChatHistoryPayload>(message.payload)
        // The extra look-ahead row must still fit the query service's page size of 100.
        require(payload.limit in 1..MAX_PAGE_SIZE)
        // With no cursor the newest page is read, since both bounds passed below are null.
        val cursor = ChatCursorCodec.decode(payload.cursor)
        val rows = collaborators.queryService.history(cursor?.timestamp, cursor?.id, payload.limit + 1)
        val page = rows.take(payload.limit)
        // Each sender is looked up once per page, however many of their messages it holds.
        val blockedSenders = page.map(ChatMessage::sender).toSet()
            .filterTo(mutableSetOf()) { collaborators.blocks.hasBlocked(userId, it) }
        val locale = sessions.clientLocale(connectionId)
        return responses.response(
            message.requestId,
            MessageType.CHAT_HISTORY_PAGE,
            ChatHistoryPagePayload(
                messages = page.map { chat ->
                    TransportClientSessions.chatPayload(chat, locale.takeIf { chat.sender in blockedSenders })
                },
                nextCursor = page.lastOrNull()?.takeIf { rows.size > page.size }?.let {
                    ChatCursorCodec.encode(MessageCursor(it.sentAtEpochMillis, it.id))
                },
                hasMore = rows.size > page.size,
            ),
        )
    }

    private companion object {
        /** One below the query service's limit of 100, which leaves room for the look-ahead row. */
        const val MAX_PAGE_SIZE = 99
    }
}
