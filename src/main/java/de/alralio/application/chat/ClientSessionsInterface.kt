/*
 * Publishes a chat message to client sessions, optionally excluding one connection.
 */
package de.alralio.application.chat

import de.alralio.domain.messaging.ChatMessage

interface ClientSessionsInterface {
    suspend fun publish(message: ChatMessage, excludingConnectionId: String? = null)
}
