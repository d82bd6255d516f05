/*
 * Serializable record of one named entry's storage size in a category, optionally split into data
 * and jar bytes, with an optional earlier measurement.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class StorageEntryPayload(
    val category: String,
    val name: String,
    val bytes: Long,
    val dataBytes: Long? = null,
    val jarBytes: Long? = null,
    val incomplete: Boolean = false,
    val previousMeasurement: StorageMeasurementPayload? = null,
)
