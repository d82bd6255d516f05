/*
 * Encrypts a private message body with a fresh random AES-256-GCM content key, then wraps that key
 * separately for each recipient target using P-256 ECDH with AES-GCM. A caller first calls
 * encryptBody, keeps the returned content key, and passes it to wrapContentKey once per target
 * public key. Both steps feed the server installation id and message id into GCM associated data
 * built by canonical, so a body or wrap paired with a different message fails authentication when
 * decrypted. One SecureRandom supplies the body key, the body nonce and the ECDH helper.
 */
package de.alralio.devicecrypto

import de.alralio.application.privatemessaging.EncryptedBodyWithContentKey
import de.alralio.application.privatemessaging.PrivateMessageEncryptorInterface
import de.alralio.domain.messaging.EncryptedMessageBody
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.MessageKeyWrap
import de.alralio.domain.messaging.PrivateMessage
import de.alralio.pushprotocol.crypto.P256EcdhAesGcm

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * Encryption-only implementation of private message encryption.
 */
class JcaPrivateMessageEncryptor(
    private val secureRandom: SecureRandom = SecureRandom(),
) : PrivateMessageEncryptorInterface {
    private val encryption = P256EcdhAesGcm(secureRandom)

    override fun encryptBody(
        serverInstallationId: String,
        message: PrivateMessage,
        plaintext: ByteArray,
    ): EncryptedBodyWithContentKey {
        // A new 32-byte key per call gives every message body its own key, which is returned so
        // wrapContentKey can wrap it for each target.
        val contentKey = ByteArray(CONTENT_KEY_BYTES).also(secureRandom::nextBytes)
        val nonce = ByteArray(NONCE_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(contentKey, "AES"),
            GCMParameterSpec(TAG_BITS, nonce),
        )
        // Associated data must be supplied before doFinal; it is authenticated but not encrypted,
        // so a receiver has to rebuild exactly these bytes from the same message fields.
        cipher.updateAAD(
            bodyAssociatedData(
                serverInstallationId = serverInstallationId,
                message = message,
            ),
        )
        // GCM appends the 128-bit tag, so the ciphertext is 16 bytes longer than the plaintext;
        // for example, a 100-byte body yields 116 bytes.
        val ciphertext = cipher.doFinal(plaintext)
        return EncryptedBodyWithContentKey(
            body = EncryptedMessageBody(
                version = "alralio-message-e2e-v2",
                nonceBase64Url = base64Url(nonce),
                ciphertextBase64Url = base64Url(ciphertext),
            ),
            contentKey = contentKey,
        )
    }

    override fun wrapContentKey(
        serverInstallationId: String,
        message: PrivateMessage,
        contentKey: ByteArray,
        target: MessageKeyTarget,
        recipientPublicKeyBase64Url: String,
    ): MessageKeyWrap {
        // Only a 32-byte key, the size encryptBody produces, is accepted; any other size throws
        // IllegalArgumentException before any ECDH work.
        require(contentKey.size == CONTENT_KEY_BYTES) { "A content key must have 32 bytes." }
        val encrypted = encryption.encrypt(
            recipientPublicKeyBase64Url = recipientPublicKeyBase64Url,
            invalidKeyMessage = "The message key wrap recipient must be a valid X.509 P-256 public key.",
            hkdfSalt = ByteArray(32),
            hkdfInfo = canonical(WRAP_HKDF_INFO, serverInstallationId, target.canonical),
            associatedData = canonical(
                "alralio-message-e2e-v2",
                serverInstallationId,
                message.id,
                target.canonical,
            ),
            plaintext = contentKey,
        )
        return MessageKeyWrap(
            target = target,
            ephemeralPublicKeyBase64Url = encrypted.ephemeralPublicKeyBase64Url,
            nonceBase64Url = encrypted.nonceBase64Url,
            ciphertextBase64Url = encrypted.ciphertextBase64Url,
        )
    }

    companion object {
        private const val CONTENT_KEY_BYTES = 32
        private const val NONCE_BYTES = 12
        private const val TAG_BITS = 128
        const val WRAP_HKDF_INFO = "alralio-message-key-wrap-v2"

        /**
         * Besides the message id, this covers sender, recipient and send time, so altering any of
         * them makes body decryption fail authentication.
         */
        fun bodyAssociatedData(serverInstallationId: String, message: PrivateMessage): ByteArray =
            canonical(
                "alralio-message-e2e-v2",
                serverInstallationId,
                message.id,
                message.senderUserId.value,
                message.recipientUserId.value,
                message.sentAtEpochMillis.toString(),
            )

        /**
         * Joins the values with newlines and encodes them as UTF-8; for example, canonical("v2",
         * "srv", "m1") gives the bytes of "v2\nsrv\nm1".
         */
        fun canonical(vararg values: String): ByteArray =
            values.joinToString("\n").toByteArray(Charsets.UTF_8)

        /**
         * Uses the URL-safe alphabet without '=' padding; for example, a 12-byte nonce becomes 16
         * characters.
         */
        private fun base64Url(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    }
}
