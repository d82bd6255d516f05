package de.alralio.protocol.console

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** A single observed console log entry. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class ConsoleLogEntryPayload(
    val id: String,
    val message: String,
    val streamId: String? = null,
    val sequence: Long? = null,
    val observedAtEpochMillis: Long? = null,
    val level: String? = null,
    val logger: String? = null,
    val stackTrace: String? = null,
    @EncodeDefault
    val truncated: Boolean = false,
)
