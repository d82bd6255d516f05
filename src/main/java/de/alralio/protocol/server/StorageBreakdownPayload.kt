/*
 * Serializable list of storage entries, stamped with its observation time and a completeness flag.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class StorageBreakdownPayload(
    val observedAtEpochMillis: Long,
    val complete: Boolean,
    val entries: List<StorageEntryPayload>,
)
