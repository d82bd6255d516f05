/*
 * Produces SHA-256 fingerprints of a certificate's DER encoding.
 */
package de.alralio.identity.tls

import java.security.MessageDigest
import java.security.cert.X509Certificate

/** Computes stable TLS-certificate fingerprints in uppercase hexadecimal notation. */
internal object CertificateFingerprint {
    fun sha256(certificate: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
        // Each byte becomes two uppercase hex digits, so 32 digest bytes give 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02X".format(byte) }
    }

    /**
     * Joins pairs of characters with colons: "AB12CD" becomes "AB:12:CD".
     */
    fun format(hex: String): String = hex.chunked(size = 2).joinToString(separator = ":")
}
