/*
 * Serializable status update tying an execution id to its outcome and epoch-millisecond time.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
data class ConsoleCommandStatusPayload(
    val executionId: String,
    val status: ConsoleCommandStatus,
    val updatedAtEpochMillis: Long,
    val reason: String? = null,
)
