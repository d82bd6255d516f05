/*
 * Serializable player entry; appRole and skinIdentifier default to null, so decoded input may omit
 * them.
 */
package de.alralio.protocol.permissions

import kotlinx.serialization.Serializable

@Serializable
data class PlayerPermissionPlayerPayload(
    val playerId: String,
    val playerName: String,
    val lastSeenAtEpochMillis: Long,
    val online: Boolean,
    val appRole: String? = null,
    val skinIdentifier: String? = null
)
