/*
 * Serializable record of one private message between two users, carrying its ids, send time in
 * epoch milliseconds and encrypted content.
 */
package de.alralio.protocol.privatemessaging

import de.alralio.protocol.chat.ChatMessageOrigin
import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so kotlinx.serialization treats them as optional and
 * decodes input that leaves them out.
 */
@Serializable
data class PrivateMessagePayload(
    val messageId: String,
    val senderUserId: String,
    val recipientUserId: String,
    val sentAtEpochMillis: Long,
    val encryption: EncryptedPrivateMessagePayload,
    val senderUsername: String? = null,
    val recipientUsername: String? = null,
    val origin: ChatMessageOrigin? = null,
    val clientMessageId: String? = null
)
