/*
 * Serializable batch of console log entries, tagged with their stream id.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
data class ConsoleOutputPayload(
    val streamId: String,
    val entries: List<ConsoleLogEntryPayload>,
)
