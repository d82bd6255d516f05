/*
 * Heartbeat reply listing invalid push targets, empty when the field is absent.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHeartbeatResponse(
    val invalidPushTargets: List<InvalidPushTarget> = emptyList(),
)
