/*
 * Builds a fixed byte form of an authentication attempt. Changing the tag, the field order or the
 * separator changes the output for the same inputs.
 */
package de.alralio.application.security.authentication

object AuthenticationTranscript {
    // UTF-8 bytes of the versioned tag and fields, one per line.
    fun encode(
        attemptId: String,
        deviceId: String,
        challenge: String
    ): ByteArray = listOf("alralio-authentication-v2", attemptId, deviceId, challenge)
        .joinToString("\n").toByteArray(Charsets.UTF_8)
}
