package de.alralio.protocol.security

import kotlinx.serialization.Serializable

/**
 * A user's role was changed.
 */
@Serializable
public data class UserRoleChangedPayload(
    val userId: String,
    val role: String,
)
