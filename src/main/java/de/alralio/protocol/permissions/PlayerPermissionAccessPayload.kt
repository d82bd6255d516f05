/*
 * Serializable record of a player's identity, online status, role and permission entries.
 */
package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

/**
 * skinIdentifier defaults to null, so input without it still decodes.
 */
@Serializable
data class PlayerPermissionAccessPayload(
    val playerId: String,
    val playerName: String,
    val online: Boolean,
    val appRole: String?,
    val permissions: List<PlayerPermissionEntryPayload>,
    val skinIdentifier: String? = null
)
