/*
 * Declares a signing identity for central-service requests that exposes a key id and public key
 * beside sign.
 */
package de.alralio.identity.central

/**
 * Signs messages for the central service; only the key id and the public key are exposed, never the
 * private key.
 */
interface CentralRequestSigningIdentity {
    val keyId: String
    val publicKeyBase64Url: String

    fun sign(message: ByteArray): ByteArray
}
