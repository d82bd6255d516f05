package de.alralio.protocol.security

import kotlinx.serialization.Serializable

/**
 * Bestätigt Pairing.
 */
@Serializable
data class PairingCompletePayload(
    val deviceId: String,
    val userId: String,
    val role: String = "USER",
    val approved: Boolean = true,
    val playerName: String? = null,
)
