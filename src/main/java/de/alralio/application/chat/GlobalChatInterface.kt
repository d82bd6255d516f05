/*
 * Sends a message with its sender name to the global chat.
 */
package de.alralio.application.chat

interface GlobalChatInterface {
    suspend fun broadcastChat(senderName: String, message: String)
}
