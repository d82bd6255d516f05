/*
 * Requests a page of chat history; missing fields decode to a null cursor and a limit of 50.
 */
package de.alralio.protocol.chat

import kotlinx.serialization.Serializable

@Serializable
data class GetChatHistoryPayload(
    val cursor: String? = null,
    val limit: Int = 50
)
