/*
 * Serializable profile update whose name, description and Base64 PNG icon each default to null
 * when omitted.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class UpdateServerProfilePayload(
    val name: String? = null,
    val description: String? = null,
    val iconPngBase64: String? = null,
)
