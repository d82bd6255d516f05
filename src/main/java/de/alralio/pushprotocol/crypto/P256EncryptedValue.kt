/*
 * Carries an encrypted payload as three Base64url strings: ephemeral public key, nonce,
 * ciphertext.
 */
package de.alralio.pushprotocol.crypto

data class P256EncryptedValue(
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
)
