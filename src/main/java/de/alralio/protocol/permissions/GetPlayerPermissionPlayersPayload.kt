/*
 * Serializable payload whose omitted fields decode to defaults: null query and null cursor, and a
 * limit of 50.
 */
package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

@Serializable
data class GetPlayerPermissionPlayersPayload(
    val query: String? = null,
    val cursor: String? = null,
    val limit: Int = 50
)
