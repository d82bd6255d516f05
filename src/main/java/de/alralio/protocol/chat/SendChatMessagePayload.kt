/*
 * Serializable payload carrying only the text of one chat message.
 */
package de.alralio.protocol.chat

import kotlinx.serialization.Serializable

@Serializable
data class SendChatMessagePayload(
    val text: String,
)
