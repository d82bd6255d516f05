/*
 * Verifies a SHA256withECDSA signature over a message, with the EC public key given as URL-safe
 * Base64 X.509 bytes and the signature as URL-safe Base64.
 */
package de.alralio.application.security.authentication

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class P256DeviceSignatureVerifier : DeviceSignatureVerifierInterface {
    /**
     * Any failure, such as bad Base64, a key that isn't EC, or a malformed signature, is caught by
     * runCatching and returns false instead of throwing.
     */
    override fun verify(publicKey: String, signature: String, message: ByteArray): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update(message)
        verifier.verify(Base64.getUrlDecoder().decode(signature))
    }.getOrDefault(false)
}
