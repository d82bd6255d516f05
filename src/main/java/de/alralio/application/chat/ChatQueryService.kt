/*
 * Checks the page size of a chat history request, then hands the request unchanged to the
 * repository.
 */
package de.alralio.application.chat

import de.alralio.domain.messaging.ChatMessage

class ChatQueryService(private val repository: ChatRepositoryInterface) {
    suspend fun history(beforeSentAtEpochMillis: Long?, beforeMessageId: String?, limit: Int): List<ChatMessage> {
        // A limit of zero, a negative limit or one above 100 throws IllegalArgumentException.
        require(limit in 1..MAX_CHAT_HISTORY_PAGE_SIZE)
        return repository.history(beforeSentAtEpochMillis, beforeMessageId, limit)
    }

    private companion object {
        const val MAX_CHAT_HISTORY_PAGE_SIZE = 100
    }
}
