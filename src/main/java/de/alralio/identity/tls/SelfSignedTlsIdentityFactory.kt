/*
 * Generates a fresh RSA key pair and a self-signed X.509 server certificate for it, returning both
 * as a GeneratedTlsIdentity. Each call to create first registers the Bouncy Castle provider if it
 * is absent. It then builds a certificate whose subject and issuer are the same common name and
 * signs it with the new private key through that provider. The signature is checked before the
 * result is returned.
 */
package de.alralio.identity.tls

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Security
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Creates a self-signed TLS identity.
 */
internal class SelfSignedTlsIdentityFactory(
    private val commonName: String,
    private val secureRandom: SecureRandom,
) {
    fun create(): GeneratedTlsIdentity {
        ensureBouncyCastleProvider()
        val keyPair =
            KeyPairGenerator.getInstance(KEY_ALGORITHM).apply { initialize(KEY_SIZE_BITS, secureRandom) }.generateKeyPair()

        val now = Instant.now()
        val subject = X500Name("CN=$commonName")
        // Validity starts one minute in the past, so a peer whose clock runs slightly behind still
        // accepts the certificate, and it ends 3650 days after now. The serial is a random
        // non-negative integer from 0 to 2^160 - 1.
        val builder =
            JcaX509v3CertificateBuilder(
                subject,
                BigInteger(SERIAL_NUMBER_BITS, secureRandom),
                Date.from(now.minus(1, ChronoUnit.MINUTES)),
                Date.from(now.plus(CERTIFICATE_VALIDITY_DAYS, ChronoUnit.DAYS)),
                subject,
                keyPair.public,
            )

        // This marks the certificate as not a CA, and the key is limited to signatures and key
        // encipherment.
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment))
        builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))

        val signer =
            JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .setProvider(BOUNCY_CASTLE_PROVIDER)
                .build(keyPair.private)

        val certificate =
            JcaX509CertificateConverter()
                .setProvider(BOUNCY_CASTLE_PROVIDER)
                .getCertificate(builder.build(signer))

        // This throws if the signature does not verify against the new public key, so an
        // unverifiable certificate is never returned.
        certificate.verify(keyPair.public)

        return GeneratedTlsIdentity(
            keyPair = keyPair,
            certificate = certificate,
        )
    }

    private companion object {
        private const val KEY_ALGORITHM = "RSA"
        private const val KEY_SIZE_BITS = 3072
        private const val SERIAL_NUMBER_BITS = 160

        private const val SIGNATURE_ALGORITHM = "SHA256withRSA"
        private const val CERTIFICATE_VALIDITY_DAYS = 3650L
        private const val BOUNCY_CASTLE_PROVIDER = "BC"

        fun ensureBouncyCastleProvider() {
            // Locking on the class object makes the check and the add one atomic step across
            // threads, so concurrent callers cannot register the provider twice.
            synchronized(SelfSignedTlsIdentityFactory::class.java) {
                if (Security.getProvider(BOUNCY_CASTLE_PROVIDER) == null) {
                    Security.addProvider(BouncyCastleProvider())
                }
            }
        }
    }
}
