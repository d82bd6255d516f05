/*
 * Serializable payload carrying a recipient user id and message text; clientMessageId may be
 * omitted when decoding, defaulting to null.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class SendPrivateMessagePayload(
    val recipientUserId: String,
    val text: String,
    val clientMessageId: String? = null
)
