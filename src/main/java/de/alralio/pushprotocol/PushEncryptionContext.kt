/*
 * Builds the canonical byte strings that bind push encryption to its context: associated data over
 * version, installation, recipient, notification and expiry, plus HKDF info and salt.
 */
package de.alralio.pushprotocol

import kotlin.text.Charsets

object PushEncryptionContext {
    private const val HKDF_LABEL = "alralio-push-e2e-hkdf-v1"
    private const val HKDF_SHA_256_SALT_BYTES = 32

    /**
     * Expiry is encoded as decimal text, so 42 becomes "42" and is checked like the other fields.
     */
    fun associatedData(
        installationId: String,
        recipientId: String,
        notificationId: String,
        expiresAtEpochMillis: Long,
    ): ByteArray = canonicalBytes(
        CURRENT_PUSH_ENCRYPTION_VERSION,
        installationId,
        recipientId,
        notificationId,
        expiresAtEpochMillis.toString(),
    )

    fun hkdfInfo(installationId: String, recipientId: String): ByteArray = canonicalBytes(
        HKDF_LABEL,
        installationId,
        recipientId,
    )

    /**
     * Returns a new 32-byte array on each call, so no two callers share one array.
     */
    fun hkdfSalt(): ByteArray = ByteArray(HKDF_SHA_256_SALT_BYTES)

    // Values are joined line by line, so blank values and line breaks would make the encoding ambiguous.
    private fun canonicalBytes(vararg values: String): ByteArray {
        // A bad value throws IllegalArgumentException, failing associatedData and hkdfInfo alike.
        require(values.all { it.isNotBlank() && '\n' !in it && '\r' !in it }) {
            "A push encryption context value is blank or contains a line break."
        }
        return values.joinToString(separator = "\n").toByteArray(Charsets.UTF_8)
    }
}
