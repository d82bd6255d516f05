/*
 * The storage contract for chat: it appends messages and reads pages of history that come before
 * an optional cursor.
 */
package de.alralio.application.chat

import de.alralio.domain.messaging.ChatMessage

interface ChatRepositoryInterface {
    suspend fun append(message: ChatMessage)

    suspend fun history(beforeSentAtEpochMillis: Long?, beforeMessageId: String?, limit: Int): List<ChatMessage>
}
