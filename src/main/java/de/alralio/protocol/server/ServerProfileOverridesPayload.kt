/*
 * Serializable profile overrides in which every field, name included, is optional and defaults to
 * null.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerProfileOverridesPayload(
    val name: String? = null,
    val description: String? = null,
    val iconPngBase64: String? = null,
)
