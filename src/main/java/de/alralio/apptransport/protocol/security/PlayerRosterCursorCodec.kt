/*
 * Turns a roster cursor into an opaque string and back. The four fields are joined by newlines and
 * the UTF-8 bytes are Base64-encoded without padding. Decoding reverses this and rejects malformed
 * input with `IllegalArgumentException`.
 */
package de.alralio.apptransport.protocol.security

import java.util.Base64

/** Encodes player-roster paging positions as URL-safe Base64 cursors. */
object PlayerRosterCursorCodec {
    /**
     * Example: online, 1000, "Steve", "p1" becomes "1\n1000\nSteve\np1" before encoding.
     */
    fun encode(cursor: PlayerRosterCursor): String =
        encodeRaw(
            listOf(
                if (cursor.online) "1" else "0",
                cursor.lastSeenAtEpochMillis.toString(),
                cursor.username,
                cursor.id,
            ).joinToString("\n"),
        )

    /**
     * A null value means no cursor was supplied, which gives a null position instead of an error.
     */
    fun decode(value: String?): PlayerRosterCursor? {
        if (value == null) return null
        val fields = decodeRaw(value).split('\n')
        // A username or id containing a newline splits into extra fields, so this check rejects
        // it.
        require(fields.size == 4) { "Invalid player-roster cursor." }
        return PlayerRosterCursor(
            online = fields[0] == "1",
            lastSeenAtEpochMillis = fields[1].toLong(),
            username = validatedCursorValue(fields[2]),
            id = validatedCursorValue(fields[3]),
        )
    }

    private fun encodeRaw(value: String): String =
        Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decodeRaw(value: String): String {
        // The length limit is checked before decoding, so oversized input is never decoded.
        require(value.length <= 512) { "Player-roster cursor is oversized." }
        return try {
            String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
        } catch (cause: Throwable) {
            throw IllegalArgumentException("Invalid player-roster cursor.", cause)
        }
    }

    private fun validatedCursorValue(value: String): String {
        // Each text field must be 1 to 128 characters and must not contain a carriage return.
        require(value.isNotEmpty() && value.length <= 128 && '\r' !in value) {
            "Invalid player-roster cursor value."
        }
        return value
    }
}
