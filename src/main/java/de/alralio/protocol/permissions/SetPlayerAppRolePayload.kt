package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

/**
 * Setzt die App-Rolle eines Spielers.
 */
@Serializable
data class SetPlayerAppRolePayload(
    val playerId: String,
    val role: String,
)
