/*
 * Loads or creates a server TLS identity in the configured storage directory: a random password
 * file, an installation ID file and a PKCS12 key store holding one generated key entry.
 * loadOrCreate runs under a lock and calls the helpers in a fixed order, because the key store is
 * opened or written with the password from the first step. New key stores are written to a
 * temporary file, moved into place, then restricted to the owner. Each outcome is reported to the
 * diagnostics logger, and failures are rethrown unchanged.
 */
package de.alralio.identity.tls

import de.alralio.identity.storage.OwnerRestrictedSecretFile
import de.alralio.identity.storage.SecureFileStorage
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.inputStream

/** Persists a self-signed TLS identity in a PKCS12 key store protected by a random, locally stored password. */
class FileServerIdentityProvider(
    private val configuration: ServerIdentityStorageConfiguration,
    private val secureRandom: SecureRandom = SecureRandom(),
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
) : ServerIdentityProviderInterface {
    /**
     * Serializes loadOrCreate on this instance so two threads never run the check-and-create steps
     * at once; other processes are met by the FileAlreadyExistsException fallbacks.
     */
    private val lock = ReentrantLock()

    override fun loadOrCreate(): ServerIdentity = lock.withLock {
        val keyStorePath = configuration.storageDirectory.resolve(KEY_STORE_FILE_NAME)
        try {
            Files.createDirectories(configuration.storageDirectory)
            val password = loadOrCreatePassword()
            val installationId = loadOrCreateInstallationId()
            // Checked before loadOrCreateKeyStore, which would create the file, so the event name
            // can tell a loaded identity from a new one.
            val keyStoreExisted = Files.exists(keyStorePath)
            val keyStore = loadOrCreateKeyStore(keyStorePath, password)
            // A missing alias or a non-X.509 entry ends in IllegalStateException, which the catch
            // below records and rethrows.
            val certificate = keyStore.getCertificate(configuration.keyAlias) as? X509Certificate
                ?: error("The AlraLio TLS key store does not contain the configured certificate.")
            ServerIdentity(
                installationId = installationId,
                keyStore = keyStore,
                keyStorePath = keyStorePath,
                keyAlias = configuration.keyAlias,
                keyStorePassword = password,
                privateKeyPassword = password.copyOf(),
                certificate = certificate,
                certificateSha256Fingerprint = CertificateFingerprint.sha256(certificate),
            ).also {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.INFO,
                        category = DiagnosticCategory.PERSISTENCE,
                        name = if (keyStoreExisted) "server_identity_loaded" else "server_identity_created",
                        fields = mapOf(
                            "keyAlias" to configuration.keyAlias,
                            "certificateFingerprint" to it.certificateSha256Fingerprint,
                        ),
                    ),
                )
            }
        } catch (exception: Exception) {
            // Any failure from the steps above is logged once as an error before it propagates to
            // the caller.
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "server_identity_load_failed",
                    fields = mapOf("keyAlias" to configuration.keyAlias),
                    throwable = exception,
                ),
            )
            throw exception
        }
    }

    private fun loadOrCreatePassword(): CharArray {
        val passwordPath = configuration.storageDirectory.resolve(PASSWORD_FILE_NAME)
        return OwnerRestrictedSecretFile.loadOrCreate(
            path = passwordPath,
            randomBytes = PASSWORD_BYTES,
            secureRandom = secureRandom,
        )
    }

    private fun loadOrCreateInstallationId(): String {
        val path = configuration.storageDirectory.resolve(INSTALLATION_ID_FILE_NAME)
        // An existing ID must be non-blank after trimming, otherwise require throws
        // IllegalArgumentException.
        if (Files.exists(path)) {
            return Files.readString(path, StandardCharsets.UTF_8).trim().also { stored ->
                require(stored.isNotEmpty()) { "The AlraLio installation ID must not be empty." }
            }
        }

        val installationId = UUID.randomUUID().toString()
        try {
            SecureFileStorage.createOwnerRestrictedFile(path)
            Files.writeString(path, installationId, StandardCharsets.UTF_8, StandardOpenOption.WRITE)
        } catch (_: FileAlreadyExistsException) {
            // Another process created the file between the check and createFile, so its ID is
            // returned instead of the freshly generated one.
            return Files.readString(path, StandardCharsets.UTF_8).trim()
        }
        return installationId
    }

    private fun loadOrCreateKeyStore(
        keyStorePath: Path,
        password: CharArray,
    ): KeyStore {
        val keyStore = KeyStore.getInstance(KEY_STORE_TYPE)
        // Existing stores are opened with the stored password; nothing is generated or rewritten
        // on this path.
        if (Files.exists(keyStorePath)) {
            keyStorePath.inputStream().use { input ->
                keyStore.load(input, password)
            }
            return keyStore
        }

        // A null stream initializes an empty key store of the PKCS12 type.
        keyStore.load(null, password)
        val generated = SelfSignedTlsIdentityFactory(configuration.certificateCommonName, secureRandom)
            .create()
        // The private key uses the same password as the store, matching the key password handed
        // out in ServerIdentity.
        keyStore.setKeyEntry(
            configuration.keyAlias,
            generated.keyPair.private,
            password,
            arrayOf<Certificate>(generated.certificate),
        )

        storeKeyStoreAtomically(keyStorePath, keyStore, password)
        // Runs after the move so the permissions land on the final file rather than the temporary
        // one.
        restrictToOwner(keyStorePath, fileType = "keystore")
        return keyStore
    }

    private fun storeKeyStoreAtomically(
        keyStorePath: Path,
        keyStore: KeyStore,
        password: CharArray,
    ) {
        // The temporary file sits in the target directory so the move stays on one file system and
        // can be atomic.
        val temporaryPath = Files.createTempFile(configuration.storageDirectory, "alralio-identity-", ".p12")
        try {
            Files.newOutputStream(temporaryPath).use { output ->
                keyStore.store(output, password)
            }
            SecureFileStorage.moveAtomically(temporaryPath, keyStorePath)
        } finally {
            // After a successful move there is nothing left to delete; after a failure this
            // removes the partial temporary file.
            Files.deleteIfExists(temporaryPath)
        }
    }

    private fun restrictToOwner(path: Path, fileType: String) {
        // Only IOExceptions are downgraded to a warning event; other failures propagate and abort
        // identity loading.
        SecureFileStorage.restrictToOwner(path).onFailure { throwable ->
            if (throwable !is IOException) {
                throw throwable
            }
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.WARN,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "identity_file_permissions_not_restricted",
                    fields = mapOf("fileType" to fileType),
                    throwable = throwable,
                ),
            )
        }
    }

    private companion object {
        const val KEY_STORE_FILE_NAME = "alralio-identity.p12"
        const val PASSWORD_FILE_NAME = "alralio-identity-password"
        const val INSTALLATION_ID_FILE_NAME = "alralio-installation-id"
        const val KEY_STORE_TYPE = "PKCS12"
        /**
         * 32 random bytes, stored as 43 Base64 characters.
         */
        const val PASSWORD_BYTES = 32
    }
}
