/*
 * Serializable result linking a device to a user; role defaults to USER, playerName to null.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticatedPayload(
    val deviceId: String,
    val userId: String,
    val role: String = "USER",
    val playerName: String? = null,
)
