/*
 * Serializable list of paired devices, plus a flag for automatic enrollment.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class MyDevicesPayload(
    val automaticEnrollment: Boolean,
    val devices: List<MyDevicePayload>
)
