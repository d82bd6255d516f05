/*
 * Keeps one Ed25519 key pair on disk, with the private key encrypted by AES-GCM under a PBKDF2 key
 * derived from a password held in a separate file. loadOrCreate first makes sure the directory and
 * password exist. It then either reads and decrypts the existing key file, or generates a pair,
 * encrypts it with a fresh salt and IV, and writes it through a temporary file. The file holds a
 * format marker followed by the length-prefixed public key, salt, IV and ciphertext.
 * writeByteArray writes these fields and readBoundedBytes reads them back in the same order.
 */
package de.alralio.identity.central

import de.alralio.identity.storage.OwnerRestrictedSecretFile
import de.alralio.identity.storage.SecureFileStorage

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * Protects the Ed25519 private key with AES-256-GCM under a PBKDF2-derived key. The password is kept
 * in a separate owner-restricted file and is never written into the key file.
 */
class EncryptedSigningKeyStore(
    private val storageDirectory: Path,
    private val secureRandom: SecureRandom,
) {
    fun loadOrCreate(): KeyPair {
        Files.createDirectories(storageDirectory)
        // The password is loaded before the key file is checked. It must stay the same across
        // runs, because with another password, decrypting an existing file fails GCM
        // authentication.
        val password =
            OwnerRestrictedSecretFile.loadOrCreate(
                storageDirectory.resolve(PASSWORD_FILE_NAME),
                PASSWORD_BYTES,
                secureRandom,
            )
        val keyFile = storageDirectory.resolve(KEY_FILE_NAME)
        // An existing file is always reused, so a new pair is generated only when none exists.
        if (Files.exists(keyFile)) {
            return read(keyFile, password)
        }
        val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // Salt and IV are random per file and stored beside the ciphertext, because decryption
        // needs the same values to rebuild the key and cipher.
        val salt = ByteArray(SALT_BYTES).also { secureRandom.nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { secureRandom.nextBytes(it) }
        writeAtomically(
            keyFile,
            keyPair.public.encoded,
            salt,
            iv,
            encrypt(keyPair.private.encoded, password, salt, iv),
        )
        return keyPair
    }

    private fun read(keyFile: Path, password: CharArray): KeyPair {
        DataInputStream(Files.newInputStream(keyFile)).use { input ->
            val magic = ByteArray(MAGIC.size)
            input.readFully(magic)
            // Files that don't begin with the expected marker are rejected before any stored
            // length is read.
            require(magic.contentEquals(MAGIC)) { "The cloud installation key file has an unsupported format." }
            // Fields are read in exactly the order writeAtomically wrote them.
            val publicKeyBytes = input.readBoundedBytes(MAX_PUBLIC_KEY_BYTES)
            val salt = input.readBoundedBytes(MAX_SALT_BYTES)
            val iv = input.readBoundedBytes(MAX_IV_BYTES)
            val encryptedPrivateKey = input.readBoundedBytes(MAX_PRIVATE_KEY_BYTES)
            // If the password, salt, IV or ciphertext differ from what was written, decrypt throws
            // instead of returning a wrong private key.
            return KeyPair(
                KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKeyBytes)),
                KeyFactory.getInstance("Ed25519")
                    .generatePrivate(PKCS8EncodedKeySpec(decrypt(encryptedPrivateKey, password, salt, iv))),
            )
        }
    }

    private fun writeAtomically(
        keyFile: Path,
        publicKeyBytes: ByteArray,
        salt: ByteArray,
        iv: ByteArray,
        encryptedPrivateKey: ByteArray,
    ) {
        // The temporary file is created in the storage directory itself, so the finished key file
        // ends up beside the password file.
        val temporary = Files.createTempFile(storageDirectory, "alralio-cloud-", ".tmp")
        try {
            DataOutputStream(Files.newOutputStream(temporary)).use { output ->
                output.write(MAGIC)
                output.writeByteArray(publicKeyBytes)
                output.writeByteArray(salt)
                output.writeByteArray(iv)
                output.writeByteArray(encryptedPrivateKey)
            }
            SecureFileStorage.moveAtomically(temporary, keyFile)
            SecureFileStorage.restrictToOwner(keyFile)
        } finally {
            // Removes the partially written temporary file if writing or moving fails.
            Files.deleteIfExists(temporary)
        }
    }

    private fun encrypt(
        privateKeyBytes: ByteArray,
        password: CharArray,
        salt: ByteArray,
        iv: ByteArray,
    ): ByteArray = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(privateKeyBytes)

    private fun decrypt(
        encryptedPrivateKey: ByteArray,
        password: CharArray,
        salt: ByteArray,
        iv: ByteArray,
    ): ByteArray = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encryptedPrivateKey)

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Both modes derive the key anew from password and salt. A 128-bit tag is appended to the
        // ciphertext on encrypt and checked on decrypt.
        cipher.init(mode, deriveKey(password, salt), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher
    }

    private fun deriveKey(password: CharArray, salt: ByteArray): SecretKeySpec {
        // 120,000 rounds of PBKDF2 with HMAC-SHA256 yield 256 bits, which is a 32-byte AES key.
        val specification = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, AES_KEY_BITS)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(specification).encoded, "AES")
    }

    private fun DataOutputStream.writeByteArray(bytes: ByteArray) {
        // Each field gets a four-byte big-endian length prefix, which readBoundedBytes reads back
        // with readInt.
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readBoundedBytes(maximum: Int): ByteArray {
        val length = readInt()
        // Zero, negative and oversized lengths all fail here, so a corrupt prefix can't force a
        // huge allocation.
        require(length in 1..maximum) { "The cloud installation key file contains an invalid field length." }
        return ByteArray(length).also { readFully(it) }
    }

    private companion object {
        const val KEY_FILE_NAME = "cloud-installation-key.bin"
        const val PASSWORD_FILE_NAME = "cloud-installation-password"
        const val PASSWORD_BYTES = 32
        const val AES_KEY_BITS = 256
        const val GCM_TAG_BITS = 128
        const val PBKDF2_ITERATIONS = 120_000
        const val SALT_BYTES = 16
        /**
         * Twelve bytes is the usual GCM nonce size. The MAX_ limits below only bound what read
         * accepts.
         */
        const val IV_BYTES = 12
        const val MAX_PUBLIC_KEY_BYTES = 1 * 1024
        const val MAX_SALT_BYTES = 64
        const val MAX_IV_BYTES = 32
        const val MAX_PRIVATE_KEY_BYTES = 4 * 1024
        val MAGIC = "ALRALIO-CLOUD-KEY-V1".toByteArray(Charsets.US_ASCII)
    }
}
