/*
 * Encrypts a payload to a recipient's P-256 public key. It runs ECDH with a fresh ephemeral key
 * pair, derives a 32-byte AES key with one HKDF-SHA256 block, and seals the plaintext with AES-GCM
 * under caller-supplied associated data. The recipient key is decoded from base64url X.509 bytes
 * and checked against the secp256r1 parameters first. The result holds the uncompressed ephemeral
 * point, the nonce and the ciphertext, each as unpadded base64url. The shared secret, pseudorandom
 * key and AES key arrays are zeroed after use.
 */
package de.alralio.pushprotocol.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class P256EcdhAesGcm(
    private val secureRandom: SecureRandom
) {
    /**
     * Throws IllegalArgumentException when the key fails to decode or is not on P-256; otherwise
     * returns nothing.
     */
    fun validateRecipientPublicKey(encoded: String) {
        recipientPublicKey(encoded, "Invalid P-256 push key")
    }

    fun encrypt(
        recipientPublicKeyBase64Url: String,
        invalidKeyMessage: String,
        hkdfSalt: ByteArray,
        hkdfInfo: ByteArray,
        associatedData: ByteArray,
        plaintext: ByteArray
    ): P256EncryptedValue {
        val recipientKey = recipientPublicKey(recipientPublicKeyBase64Url, invalidKeyMessage)
        // A new key pair per call gives every message its own shared secret and AES key, even for
        // the same recipient.
        val ephemeralGenerator = KeyPairGenerator.getInstance("EC")
        ephemeralGenerator.initialize(ECGenParameterSpec("secp256r1"), secureRandom)
        val ephemeralKeyPair = ephemeralGenerator.generateKeyPair()

        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(ephemeralKeyPair.private)
        keyAgreement.doPhase(recipientKey, true)
        val sharedSecret = keyAgreement.generateSecret()
        try {
            // Twelve random bytes, the usual GCM nonce length; each derived key encrypts only this
            // one plaintext.
            val nonce = ByteArray(AES_GCM_NONCE_BYTES).also(secureRandom::nextBytes)
            val aesKey = deriveAesKey(sharedSecret, hkdfSalt, hkdfInfo)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(aesKey, "AES"),
                    GCMParameterSpec(AES_GCM_TAG_BITS, nonce)
                )
                // Associated data must be supplied before doFinal, and the decrypting side needs
                // the same bytes or the tag check fails.
                cipher.updateAAD(associatedData)
                val ciphertext = cipher.doFinal(plaintext)
                return P256EncryptedValue(
                    base64Url(x963(ephemeralKeyPair.public as ECPublicKey)),
                    base64Url(nonce),
                    base64Url(ciphertext)
                )
            } finally {
                aesKey.fill(0)
            }
        } finally {
            sharedSecret.fill(0)
        }
    }

    /**
     * Decode, parse or cast failures are rethrown with the caller's message and the original
     * cause; a wrong curve throws without a cause.
     */
    private fun recipientPublicKey(encoded: String, invalidKeyMessage: String): ECPublicKey =
        runCatching {
            KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(encoded))) as ECPublicKey
        }.getOrElse { throw IllegalArgumentException(invalidKeyMessage, it) }.also { key ->
            if (!isP256(key.params)) throw IllegalArgumentException(invalidKeyMessage)
        }

    /**
     * HKDF-SHA256 extract, then one expand block T(1) = HMAC(PRK, info || 0x01); its 32 bytes
     * already match AES_KEY_BYTES, so copyOf does not shorten it.
     */
    private fun deriveAesKey(sharedSecret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val extract = Mac.getInstance("HmacSHA256")
        extract.init(SecretKeySpec(salt, "HmacSHA256"))
        val pseudorandomKey = extract.doFinal(sharedSecret)
        try {
            val expand = Mac.getInstance("HmacSHA256")
            expand.init(SecretKeySpec(pseudorandomKey, "HmacSHA256"))
            expand.update(info)
            expand.update(1)
            return expand.doFinal().copyOf(AES_KEY_BYTES)
        } finally {
            pseudorandomKey.fill(0)
        }
    }

    // Uncompressed point encoding: 0x04 || X || Y
    private fun x963(publicKey: ECPublicKey): ByteArray {
        // For P-256, fieldSize is 256, so (256 + 7) / 8 = 32 bytes per coordinate and 65 bytes in
        // total.
        val coordinateBytes = (publicKey.params.curve.field.fieldSize + 7) / 8
        return byteArrayOf(UNCOMPRESSED_POINT_PREFIX) +
            coordinate(publicKey.w.affineX, coordinateBytes) +
            coordinate(publicKey.w.affineY, coordinateBytes)
    }

    private fun coordinate(value: BigInteger, coordinateBytes: Int): ByteArray {
        val encoded = value.toByteArray()
        // toByteArray is signed, so a coordinate with its top bit set comes back as 33 bytes with
        // a leading zero, which is dropped; shorter values are left-padded with zeros to 32.
        val unsigned = if (encoded.size > 1 && encoded.first() == 0.toByte()) encoded.drop(1).toByteArray() else encoded
        require(unsigned.size <= coordinateBytes) { "The P-256 coordinate is oversized." }
        return ByteArray(coordinateBytes - unsigned.size) + unsigned
    }

    /**
     * Compares curve, generator, order and cofactor, so a key on any other curve is refused.
     */
    private fun isP256(parameters: ECParameterSpec): Boolean {
        val expected = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
        return parameters.curve == expected.curve &&
            parameters.generator == expected.generator &&
            parameters.order == expected.order &&
            parameters.cofactor == expected.cofactor
    }

    private fun base64Url(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    private companion object {
        const val AES_KEY_BYTES = 32
        const val AES_GCM_NONCE_BYTES = 12
        const val AES_GCM_TAG_BITS = 128
        const val UNCOMPRESSED_POINT_PREFIX: Byte = 0x04
    }
}
