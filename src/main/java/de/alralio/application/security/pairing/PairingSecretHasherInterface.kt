/*
 * Maps a pairing secret to the string kept as PairingRequest.secretHash.
 */
package de.alralio.application.security.pairing

interface PairingSecretHasherInterface {
    fun hash(secret: String): String
}
