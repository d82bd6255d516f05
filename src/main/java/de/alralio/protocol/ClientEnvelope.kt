/*
 * Serializable client envelope that carries its payload as a string tagged by type.
 */
package de.alralio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ClientEnvelope(
    val protocolVersion: Int,
    val requestId: String,
    val type: MessageType,
    val payload: String
)
