/*
 * Routes chat messages between app clients and the game platform, storing each message before
 * delivering it. Messages sent from the app are stored, broadcast to the platform, recorded as a
 * server event and then published to client sessions. Messages from the platform are only stored
 * and published to sessions. Each outside call passes coroutine cancellation through unchanged.
 * Other failures are logged as an ERROR diagnostic and rethrown, except a failed server-event
 * record, which is only logged.
 */
package de.alralio.application.chat

import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.messaging.ChatMessage
import de.alralio.domain.messaging.ChatMessageOrigin
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger

import java.util.concurrent.CancellationException

/**
 * Diagnostics defaults to a logger that does nothing and recordServerEvent to an empty lambda, so
 * a caller may leave out both.
 */
class ChatApplicationService(
    private val repository: ChatRepositoryInterface,
    private val sessions: ClientSessionsInterface,
    private val globalChat: GlobalChatInterface,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val recordServerEvent: suspend (ServerEventRecord) -> Unit = {},
) {
    suspend fun send(
        sender: PlayerSnapshot,
        text: String,
        nowEpochMillis: Long,
        messageId: String,
        excludingConnectionId: String? = null,
    ) {
        // Blank text fails with IllegalArgumentException before anything is stored or sent.
        require(text.isNotBlank()) { "A chat message must not be blank." }

        val message = createMessage(sender, text, nowEpochMillis, messageId, ChatMessageOrigin.APP)
        // Storing comes first, so a repository failure stops the message before any broadcast. If
        // the broadcast fails afterwards, the message stays stored, but no event is recorded and
        // no session sees it.
        persist(message)
        try {
            globalChat.broadcastChat(sender.username, text)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            recordFailure(DiagnosticCategory.PLATFORM, "chat_platform_delivery_failed", message, exception)
            throw exception
        }
        // Runs after a successful broadcast and never throws for ordinary errors, so a failed
        // event record still lets clients receive the message.
        recordAppChatEvent(message)
        // excludingConnectionId is handed unchanged to sessions.publish.
        publishToClients(message, excludingConnectionId)
    }

    suspend fun receiveFromPlatform(
        sender: PlayerSnapshot,
        text: String,
        nowEpochMillis: Long,
        messageId: String,
    ) {
        require(text.isNotBlank()) { "A chat message must not be blank." }

        val message = createMessage(
            sender = sender,
            text = text,
            nowEpochMillis = nowEpochMillis,
            messageId = messageId,
            origin = ChatMessageOrigin.MINECRAFT,
        )
        persist(message)
        // Messages from the platform are not broadcast back to it and are not recorded as server
        // events.
        publishToClients(message)
    }

    private suspend fun recordAppChatEvent(message: ChatMessage) {
        try {
            recordServerEvent(
                ServerEventRecord(
                    id = "app-chat-${message.id}",
                    type = ServerEventType.PLAYER_CHAT,
                    occurredAtEpochMillis = message.sentAtEpochMillis,
                    playerId = message.sender,
                    playerName = message.senderUsername,
                    details = mapOf("message" to message.text),
                ),
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            recordFailure(DiagnosticCategory.PERSISTENCE, "chat_event_record_failed", message, exception)
        }
    }

    private suspend fun persist(message: ChatMessage) {
        try {
            repository.append(message)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            recordFailure(DiagnosticCategory.PERSISTENCE, "chat_persist_failed", message, exception)
            throw exception
        }
    }

    private suspend fun publishToClients(message: ChatMessage, excludingConnectionId: String? = null) {
        try {
            sessions.publish(message, excludingConnectionId)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            recordFailure(DiagnosticCategory.TRANSPORT_CONNECTION, "chat_session_publish_failed", message, exception)
            throw exception
        }
    }

    private fun createMessage(
        sender: PlayerSnapshot,
        text: String,
        nowEpochMillis: Long,
        messageId: String,
        origin: ChatMessageOrigin,
    ): ChatMessage = ChatMessage(
        id = messageId,
        sender = sender.id,
        senderUsername = sender.username,
        text = text,
        sentAtEpochMillis = nowEpochMillis,
        origin = origin,
    )

    private fun recordFailure(
        category: DiagnosticCategory,
        event: String,
        message: ChatMessage,
        exception: Exception,
    ) {
        // Metadata holds the message and sender ids and the exception's simple class name. That
        // name is empty for anonymous classes. The message text is left out.
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.ERROR,
                category = category,
                name = event,
                fields = mapOf(
                    "messageId" to message.id,
                    "senderId" to message.sender.value,
                    "errorType" to exception::class.simpleName.orEmpty(),
                ),
            ),
        )
    }
}
