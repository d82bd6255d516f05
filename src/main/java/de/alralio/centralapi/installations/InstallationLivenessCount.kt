/*
 * Serializable record pairing one liveness state with its installation count.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class InstallationLivenessCount(
    val liveness: InstallationLiveness,
    val installationCount: Long,
)
