/*
 * Encrypts a push notification payload for one recipient device key with P-256 ECDH and AES-GCM,
 * then packages the result with a protocol version and the recipient key id. The HKDF salt, info
 * and associated data all come from PushEncryptionContext, which ties the ciphertext to the
 * installation, recipient, notification id and expiry.
 */
package de.alralio.devicecrypto

import de.alralio.application.notifications.crypto.PushPayloadEncryptionRequest
import de.alralio.application.notifications.crypto.PushPayloadEncryptorInterface
import de.alralio.application.push.PushEncryptedPayload
import de.alralio.pushprotocol.PushEncryptionContext
import de.alralio.pushprotocol.crypto.P256EcdhAesGcm

import java.security.SecureRandom

class JcaPushPayloadEncryptor(
    secureRandom: SecureRandom = SecureRandom(),
) : PushPayloadEncryptorInterface {
    private val encryption = P256EcdhAesGcm(secureRandom)

    /**
     * Because the expiry is part of the associated data, a payload presented with a different
     * expiry fails authentication.
     */
    override fun encrypt(request: PushPayloadEncryptionRequest): PushEncryptedPayload {
        val encrypted = encryption.encrypt(
            recipientPublicKeyBase64Url = request.recipientPublicKeyBase64Url,
            invalidKeyMessage = "The recipient encryption key must be a valid X.509 P-256 public key.",
            hkdfSalt = PushEncryptionContext.hkdfSalt(),
            hkdfInfo = PushEncryptionContext.hkdfInfo(
                installationId = request.installationId,
                recipientId = request.recipientId,
            ),
            associatedData = PushEncryptionContext.associatedData(
                installationId = request.installationId,
                recipientId = request.recipientId,
                notificationId = request.notificationId,
                expiresAtEpochMillis = request.expiresAtEpochMillis,
            ),
            plaintext = request.plaintext,
        )
        // recipientKeyId comes straight from the request, not from the encryption result; only the
        // ephemeral key, nonce and ciphertext come from the helper.
        return PushEncryptedPayload(
            version = "alralio-push-e2e-v1",
            keyId = request.recipientKeyId,
            ephemeralPublicKeyBase64Url = encrypted.ephemeralPublicKeyBase64Url,
            nonceBase64Url = encrypted.nonceBase64Url,
            ciphertextBase64Url = encrypted.ciphertextBase64Url,
        )
    }
}
