/*
 * Serializable payload with one executionId string, matching the field in
 * ExecuteConsoleCommandPayload.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
data class GetConsoleCommandStatusPayload(
    val executionId: String,
)
