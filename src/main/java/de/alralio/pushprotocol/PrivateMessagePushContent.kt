/*
 * Serializable payload for one encrypted private message push; origin and clientMessageId may be
 * absent and then decode as null.
 */
package de.alralio.pushprotocol

import kotlinx.serialization.Serializable

@Serializable
data class PrivateMessagePushContent(
    val messageId: String,
    val senderUserId: String,
    val senderUsername: String,
    val recipientUserId: String,
    val sentAtEpochMillis: Long,
    val encryption: PushPrivateMessageEncryptionContent,
    val origin: String? = null,
    val clientMessageId: String? = null,
)
