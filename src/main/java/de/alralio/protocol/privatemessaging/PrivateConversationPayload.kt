/*
 * Serializable conversation summary: peer user id and name, plus nullable latest message.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class PrivateConversationPayload(
    val peerUserId: String,
    val peerUsername: String,
    val latestMessage: PrivateMessagePayload?,
)
