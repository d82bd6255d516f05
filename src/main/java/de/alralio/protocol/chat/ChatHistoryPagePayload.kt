/*
 * Serializable data holding one page of chat messages, plus a cursor and a flag for whether more
 * pages exist.
 */
package de.alralio.protocol.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistoryPagePayload(
    val messages: List<ChatMessagePayload>,
    val nextCursor: String?,
    val hasMore: Boolean
)
