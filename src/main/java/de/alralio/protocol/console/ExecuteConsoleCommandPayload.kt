/*
 * Serializable payload pairing a command string with its execution identifier.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
data class ExecuteConsoleCommandPayload(
    val executionId: String,
    val command: String,
)
