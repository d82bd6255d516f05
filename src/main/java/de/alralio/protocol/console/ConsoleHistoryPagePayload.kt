/*
 * Holds one serializable page of console log entries plus cursor and paging flags.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

/**
 * When decoding, absent nextCursor and gap default to null and false; hasMore is required.
 */
@Serializable
data class ConsoleHistoryPagePayload(
    val entries: List<ConsoleLogEntryPayload>,
    val nextCursor: String? = null,
    val hasMore: Boolean,
    val gap: Boolean = false,
)
