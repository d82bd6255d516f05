/*
 * Hashes a secret's UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters, two for each
 * of the 32 digest bytes.
 */
package de.alralio.application.security.pairing

import java.security.MessageDigest

class Sha256PairingSecretHasher : PairingSecretHasherInterface {
    override fun hash(secret: String): String = MessageDigest.getInstance("SHA-256")
        .digest(secret.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
