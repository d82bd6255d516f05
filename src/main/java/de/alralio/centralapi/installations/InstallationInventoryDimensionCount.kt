package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

/** Installation metadata value together with the number of installations that share it. */
@Serializable
data class InstallationInventoryDimensionCount(
    val value: String,
    val installationCount: Long
)
