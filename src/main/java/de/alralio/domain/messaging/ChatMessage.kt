/*
 * Holds one chat message with its sender, send time in epoch milliseconds and source.
 */
package de.alralio.domain.messaging

import de.alralio.domain.player.UserId

data class ChatMessage(
    val id: String,
    val sender: UserId,
    val senderUsername: String,
    val text: String,
    val sentAtEpochMillis: Long,
    val origin: ChatMessageOrigin,
)
