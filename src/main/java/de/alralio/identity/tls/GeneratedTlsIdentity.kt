/*
 * Bundles a generated key pair with its X.509 certificate.
 */
package de.alralio.identity.tls

import java.security.KeyPair
import java.security.cert.X509Certificate

internal data class GeneratedTlsIdentity(
    val keyPair: KeyPair,
    val certificate: X509Certificate,
)
