/*
 * Serializable runtime identifier; an omitted start time deserializes as zero.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class InstallationRuntimeRequest(
    val runtimeId: String,
    val startedAtEpochMillis: Long = 0,
)
