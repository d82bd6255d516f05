/*
 * Serializable profile content that requires a name, while description and Base64 PNG icon default
 * to null.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerProfileContentPayload(
    val name: String,
    val description: String? = null,
    val iconPngBase64: String? = null,
)
