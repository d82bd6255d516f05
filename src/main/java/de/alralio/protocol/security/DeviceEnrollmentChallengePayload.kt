/*
 * Serializable message pairing an enrollment attempt id with its challenge string.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEnrollmentChallengePayload(
    val attemptId: String,
    val challenge: String,
)
