/*
 * Accepts a device encryption key only if it decodes from base64url to an X.509 EC public key
 * whose curve parameters equal secp256r1's. Otherwise it throws IllegalArgumentException.
 */
package de.alralio.application.security.devices

import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object P256DeviceEncryptionKeyValidator {
    fun validate(key: DeviceEncryptionKey) {
        val publicKey = runCatching {
            val encoded = Base64.getUrlDecoder().decode(key.publicKeyBase64Url)
            // A non-EC key fails this cast and is reported with the same message as bad Base64 or
            // a bad encoding.
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded)) as ECPublicKey
        }.getOrElse { throw IllegalArgumentException("The device encryption key is not a valid X.509 P-256 key.", it) }
        require(sameParameters(publicKey.params, p256Parameters())) { "The device encryption key must use P-256." }
    }

    private fun sameParameters(a: ECParameterSpec, b: ECParameterSpec): Boolean =
        a.curve == b.curve && a.generator == b.generator && a.order == b.order && a.cofactor == b.cofactor

    /**
     * The reference parameters are rebuilt on every call.
     */
    private fun p256Parameters(): ECParameterSpec {
        val parameters = AlgorithmParameters.getInstance("EC")
        parameters.init(ECGenParameterSpec("secp256r1"))
        return parameters.getParameterSpec(ECParameterSpec::class.java)
    }
}
