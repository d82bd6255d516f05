/*
 * Serializable profile: name and revision are required; description and icon default to null when
 * omitted.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerProfilePayload(
    val name: String,
    val description: String? = null,
    val iconPngBase64: String? = null,
    val revision: String,
)
