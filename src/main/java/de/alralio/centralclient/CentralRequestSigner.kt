/*
 * Signs requests to Central. Callers take a timestamp and a nonce first, then pass them to sign
 * together with the method, path and body. sign builds a canonical byte string, has the identity
 * sign it, and returns the signature as unpadded URL-safe Base64. The signature therefore covers
 * exactly the timestamp and nonce strings passed in.
 */
package de.alralio.centralclient

import de.alralio.identity.central.CentralRequestSigningIdentity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object CentralRequestSigner {
    fun timestampEpochMillis(): String = System.currentTimeMillis().toString()

    fun nonce(secureRandom: SecureRandom = SecureRandom()): String {
        // 24 bytes is a multiple of three, so the unpadded encoding is always exactly 32
        // characters.
        val bytes = ByteArray(24)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun sign(
        identity: CentralRequestSigningIdentity,
        method: String,
        path: String,
        timestamp: String,
        nonce: String,
        body: ByteArray,
    ): String {
        val canonical = canonicalRequest(method, path, timestamp, nonce, body)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(identity.sign(canonical))
    }

    // Newline-separated method, path, timestamp, nonce and the SHA-256 of the body.
    fun canonicalRequest(
        method: String,
        path: String,
        timestamp: String,
        nonce: String,
        body: ByteArray,
    ): ByteArray = "$method\n$path\n$timestamp\n$nonce\n${sha256Base64Url(body)}".toByteArray(Charsets.UTF_8)

    /**
     * An empty body is still hashed, so the canonical form always has five lines.
     */
    private fun sha256Base64Url(value: ByteArray): String = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(value))
}
