/*
 * Heartbeat payload sent by an installation; omitted runtimeId and capabilities default to null
 * and an empty set.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHeartbeatRequest(
    val pluginVersion: String,
    val runtimeId: String? = null,
    val capabilities: Set<String> = emptySet(),
)
