/*
 * Turns message and linked-player cursors into URL-safe, unpadded Base64 tokens and back. Each
 * token is a tag line followed by two newline-separated fields. Decoding checks size, tag and
 * field bounds, throws IllegalArgumentException on any mismatch, and maps a null token to a null
 * cursor.
 */
package de.alralio.apptransport.protocol.privatemessaging

import java.util.Base64

object PrivateMessageCursorCodec {
    private const val MAX_ENCODED_CURSOR_LENGTH = 512
    private const val MAX_CURSOR_VALUE_LENGTH = 128

    /**
     * For example, timestamp 42 and id "a" become the text "message\n42\na" before Base64
     * encoding.
     */
    fun encode(cursor: MessageCursor): String = encodeRaw("message\n${cursor.timestamp}\n${cursor.id}")

    fun decodeMessage(value: String?): MessageCursor? = value?.let {
        val parts = decodeRaw(it).split('\n')
        // An id containing a newline splits into more than three parts, so it fails this check.
        require(parts.size == 3 && parts[0] == "message") { "Invalid private-message cursor." }
        // A non-numeric timestamp makes toLong throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        MessageCursor(parts[1].toLong(), parts[2].requireCursorValue())
    }

    fun encode(cursor: LinkedPlayerCursor): String =
        encodeRaw("player\n${cursor.username}\n${cursor.id}")

    fun decodePlayer(value: String?): LinkedPlayerCursor? = value?.let {
        val parts = decodeRaw(it).split('\n')
        require(parts.size == 3 && parts[0] == "player") { "Invalid linked-player cursor." }
        LinkedPlayerCursor(parts[1].requireCursorValue(), parts[2].requireCursorValue())
    }

    private fun encodeRaw(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decodeRaw(value: String): String {
        // The length is checked before decoding, so an oversized token is never decoded.
        require(value.length <= MAX_ENCODED_CURSOR_LENGTH) { "Private-message cursor is oversized." }
        // Malformed Base64 is rethrown with the cursor message, and the original error is kept as
        // the cause.
        return runCatching { String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8) }
            .getOrElse { throw IllegalArgumentException("Invalid private-message cursor.", it) }
    }

    // A cursor value must be non-empty, bounded in length and free of carriage returns.
    private fun String.requireCursorValue(): String {
        // Since split breaks only on '\n', a CRLF line break would leave a trailing '\r' in a
        // field, and this check rejects it.
        require(isNotEmpty() && length <= MAX_CURSOR_VALUE_LENGTH && !contains('\r')) {
            "Invalid private-message cursor value."
        }
        return this
    }
}
