/*
 * Serializable pairing of a plugin release with the signature string that accompanies it.
 */
package de.alralio.centralapi.releases

import kotlinx.serialization.Serializable

@Serializable
data class SignedPluginRelease(
    val release: PluginRelease,
    val signatureBase64Url: String,
)
