package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

/** Aggregated installation counts by liveness, plugin version and platform. */
@Serializable
data class InstallationInventoryResponse(
    val generatedAtEpochMillis: Long,
    val totalInstallations: Long,
    val liveness: List<InstallationLivenessCount>,
    val pluginVersions: List<InstallationInventoryDimensionCount>,
    val platforms: List<InstallationInventoryDimensionCount>
)
