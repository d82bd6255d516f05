/*
 * Immutable push payload for a private message, nesting its encryption data; origin and
 * clientMessageId are optional and default to null.
 */
package de.alralio.application.notifications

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
