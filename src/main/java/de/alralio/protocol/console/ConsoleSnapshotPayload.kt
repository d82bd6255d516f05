/*
 * Serializable snapshot of one console stream: its entries, a high-watermark number and a gap
 * flag.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
data class ConsoleSnapshotPayload(
    val streamId: String,
    val highWatermark: Long,
    val gap: Boolean,
    val entries: List<ConsoleLogEntryPayload>,
)
