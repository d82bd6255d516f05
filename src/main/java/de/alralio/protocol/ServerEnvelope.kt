/*
 * Wraps one message, with requestId allowed to be null and the payload kept as plain text.
 */
package de.alralio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ServerEnvelope(
    val protocolVersion: Int,
    val requestId: String?,
    val type: MessageType,
    val payload: String,
)
