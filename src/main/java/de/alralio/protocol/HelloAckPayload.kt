/*
 * Serializable acknowledgement carrying server identity, versions and a capability flag; fields
 * missing when decoding take the declared defaults.
 */
package de.alralio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HelloAckPayload(
    val serverName: String,
    val serverInstallationId: String = "development-server",
    val serverProfileRevision: String? = null,
    val pluginVersion: String? = null,
    val privateMessageIdempotencySupported: Boolean = false,
)
