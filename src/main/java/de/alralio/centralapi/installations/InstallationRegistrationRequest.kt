/*
 * Serializable payload of five plain strings; none has a default, so decoding fails when any field
 * is missing.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class InstallationRegistrationRequest(
    val installationId: String,
    val keyId: String,
    val publicKeyBase64Url: String,
    val pluginVersion: String,
    val platform: String,
)
