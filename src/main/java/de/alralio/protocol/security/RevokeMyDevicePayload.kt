package de.alralio.protocol.security

import kotlinx.serialization.Serializable

/** Asks to revoke the device with the given id. */
@Serializable
data class RevokeMyDevicePayload(val deviceId: String)
