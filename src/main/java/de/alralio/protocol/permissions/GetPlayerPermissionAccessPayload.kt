/*
 * Serializable payload that holds one required player ID string, with no default value or
 * validation.
 */
package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

@Serializable
data class GetPlayerPermissionAccessPayload(
    val playerId: String
)
