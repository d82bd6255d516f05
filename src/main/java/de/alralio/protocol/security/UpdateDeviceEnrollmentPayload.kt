package de.alralio.protocol.security

import kotlinx.serialization.Serializable

/** Sets whether device enrollment is enabled. */
@Serializable
public data class UpdateDeviceEnrollmentPayload(
    val enabled: Boolean,
)
