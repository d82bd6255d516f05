package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

/**
 * Setzt einen Permission-Node eines Spielers.
 *
 * [node] / [value] sind Strings.
 */
@Serializable
data class SetPlayerPermissionPayload(
    val playerId: String,
    val node: String,
    val value: String,
)
