/*
 * Adapts the encrypted key store to the signing interface. The key pair is loaded or created once
 * at construction, and the public key is published as unpadded Base64url of its X.509 encoding.
 */
package de.alralio.identity.central

import java.nio.file.Path
import java.security.KeyPair
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64

/**
 * Loads or creates a stable Ed25519 installation identity. The private key is encrypted before it
 * touches disk and is exposed only through the signing operation.
 */
class PersistentCentralRequestSigningIdentity(
    storageDirectory: Path,
    secureRandom: SecureRandom = SecureRandom(),
) : CentralRequestSigningIdentity {
    /**
     * Construction reads or writes disk and throws if the stored key can't be decrypted.
     */
    private val keyPair: KeyPair = EncryptedSigningKeyStore(
        storageDirectory = storageDirectory,
        secureRandom = secureRandom,
    ).loadOrCreate()

    override val keyId: String = "cloud-key-v1"
    override val publicKeyBase64Url: String
        get() = Base64.getUrlEncoder().withoutPadding().encodeToString(keyPair.public.encoded)

    /**
     * A new Signature is created per call, so calls share no signing state.
     */
    override fun sign(message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            initSign(keyPair.private)
            update(message)
            sign()
        }
}
