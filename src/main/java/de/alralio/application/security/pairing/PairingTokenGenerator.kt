/*
 * Produces random pairing values from one shared SecureRandom: a hyphen-grouped secret, a
 * six-character manual code and a URL-safe challenge.
 */
package de.alralio.application.security.pairing

import java.security.SecureRandom
import java.util.Base64

class PairingTokenGenerator(
    private val secureRandom: SecureRandom,
) {
    /**
     * 16 random bytes encode to 22 unpadded Base64URL characters, which split into five groups of
     * four and a final group of two, giving 27 characters with hyphens.
     */
    fun secret(): String = randomBase64Url(PAIRING_SECRET_BYTES)
        .chunked(PAIRING_SECRET_GROUP_SIZE)
        .joinToString("-")

    /**
     * Each of the six positions draws uniformly from 32 symbols, so 32^6 (about 1.07 billion)
     * codes are possible.
     */
    fun manualCode(): String = 1.rangeTo(MANUAL_CODE_LENGTH)
        .map { MANUAL_CODE_ALPHABET[secureRandom.nextInt(MANUAL_CODE_ALPHABET.length)] }
        .joinToString(separator = "")

    fun challenge(): String = randomBase64Url(CHALLENGE_BYTES)

    private fun randomBase64Url(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        const val PAIRING_SECRET_BYTES = 16
        const val PAIRING_SECRET_GROUP_SIZE = 4
        const val MANUAL_CODE_LENGTH = 6

        // Leaves out the easily confused characters I, O, 0 and 1.
        const val MANUAL_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        const val CHALLENGE_BYTES = 32
    }
}
