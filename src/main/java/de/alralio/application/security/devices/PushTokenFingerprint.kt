/*
 * Derives a fixed-length fingerprint of a push token: SHA-256 of its UTF-8 bytes, encoded as
 * Base64url without padding, which gives 43 characters.
 */
package de.alralio.application.security.devices

import java.security.MessageDigest
import java.util.Base64

object PushTokenFingerprint {
    fun of(token: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(token.toByteArray()),
        )
}
