/*
 * Checks a release's Ed25519 signature over its signing payload with the configured key, and
 * whether the release supports the running protocol version or a newer one.
 */
package de.alralio.plugin.bukkit.update

import de.alralio.centralapi.releases.SignedPluginRelease
import de.alralio.centralapi.releases.signingPayload
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

internal class PluginReleaseVerifier(
    private val publicKeyBase64Url: String,
    private val currentProtocolVersion: Int,
) {
    /**
     * Any decoding, key or verification error returns false instead of throwing.
     */
    fun signatureIsValid(candidate: SignedPluginRelease): Boolean = runCatching {
        val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(
            X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKeyBase64Url)),
        )
        Signature.getInstance("Ed25519").apply {
            initVerify(publicKey)
            update(candidate.release.signingPayload())
        }.verify(Base64.getUrlDecoder().decode(candidate.signatureBase64Url))
    }.getOrDefault(false)

    /**
     * Passes if any supported version is at or above the current one; for example, current 3 with
     * supported [2, 4] passes.
     */
    fun permitsProtocolUpgrade(candidate: SignedPluginRelease): Boolean =
        candidate.release.supportedProtocolVersions.any { it >= currentProtocolVersion }
}
