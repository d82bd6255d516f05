/*
 * Holds one chat message as a serializable record.
 */
package de.alralio.protocol.chat

import kotlinx.serialization.Serializable

/**
 * senderBlocked may be missing from the input, and then it decodes as null.
 */
@Serializable
data class ChatMessagePayload(
    val messageId: String,
    val senderUserId: String,
    val senderUsername: String,
    val text: String,
    val sentAtEpochMillis: Long,
    val origin: ChatMessageOrigin,
    val senderBlocked: Boolean? = null
)
