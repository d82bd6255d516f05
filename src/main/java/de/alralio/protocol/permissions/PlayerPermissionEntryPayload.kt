/*
 * Serializable pair of a permission node and its value, both as text.
 */
package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

@Serializable
data class PlayerPermissionEntryPayload(
    val node: String,
    val value: String
)
