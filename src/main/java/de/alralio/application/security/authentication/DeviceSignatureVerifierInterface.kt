/*
 * Checks a signature over message bytes against a device public key and reports whether it
 * matches.
 */
package de.alralio.application.security.authentication

interface DeviceSignatureVerifierInterface {
    fun verify(publicKey: String, signature: String, message: ByteArray): Boolean
}
