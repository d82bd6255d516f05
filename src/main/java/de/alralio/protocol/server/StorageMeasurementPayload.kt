/*
 * Serializable snapshot of a byte count together with the epoch-millisecond time at which it was
 * observed.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class StorageMeasurementPayload(
    val bytes: Long,
    val observedAtEpochMillis: Long,
)
