/*
 * Serializable report holding a single SQLite size value, in bytes.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class InstallationStorageReport(
    val sqliteSizeBytes: Long,
)
