/*
 * Turns a chat-history MessageCursor into an opaque URL-safe token and back. encode joins a "chat"
 * tag, the timestamp and the id with newlines, then Base64url-encodes the UTF-8 bytes without
 * padding. decode reverses this and rejects anything that is not exactly those three fields.
 */
package de.alralio.apptransport.protocol.chat

import de.alralio.apptransport.protocol.privatemessaging.MessageCursor
import java.util.Base64
import kotlin.text.Charsets

internal object ChatCursorCodec {
    fun encode(cursor: MessageCursor): String =
        encodeRaw("chat\n${cursor.timestamp}\n${cursor.id}")

    fun decode(value: String?): MessageCursor? {
        // A null token yields a null cursor, not an error.
        val decoded = value ?: return null
        val decodedRaw = decodeRaw(decoded)
        val fields = decodedRaw.split('\n')
        // Example: timestamp 42 and id "m1" encode the text "chat\n42\nm1", which splits back into
        // exactly three fields with the tag first.
        require(fields.size == 3 && fields[0] == "chat") {
            "Invalid chat-history cursor."
        }
        return MessageCursor(
            timestamp = fields[1].toLong(),
            id = validatedCursorValue(fields[2]),
        )
    }

    private fun encodeRaw(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decodeRaw(value: String): String {
        // The length is checked before decoding, so tokens over 512 characters are never decoded.
        require(value.length <= 512) { "Chat-history cursor is oversized." }
        return runCatching {
            String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
        }.getOrElse { throw IllegalArgumentException("Invalid chat-history cursor.", it) }
    }

    private fun validatedCursorValue(value: String): String {
        // The id must be 1 to 128 characters with no carriage return; a newline cannot occur
        // because it would have produced a fourth field.
        require(value.isNotEmpty() && value.length <= 128 && '\r' !in value) {
            "Invalid chat-history cursor value."
        }
        return value
    }
}
