package de.alralio.identity.tls

import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.X509Certificate

/**
 * Server TLS identity.
 */
data class ServerIdentity(
    val installationId: String,
    val keyStore: KeyStore,
    val keyStorePath: Path,
    val keyAlias: String,
    val keyStorePassword: CharArray,
    val privateKeyPassword: CharArray,
    val certificate: X509Certificate,
    val certificateSha256Fingerprint: String,
)
