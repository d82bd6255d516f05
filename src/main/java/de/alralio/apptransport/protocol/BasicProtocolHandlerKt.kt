/*
 * Builds the version-2 ERROR envelope used by the basic handler.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import kotlinx.serialization.json.Json

/**
 * Serializes with the default Json instance rather than an injected one, and echoes requestId so
 * the client can match the error to its request.
 */
internal fun protocolError(requestId: String, code: ProtocolErrorCode): ServerEnvelope = ServerEnvelope(
    protocolVersion = 2,
    requestId = requestId,
    type = MessageType.ERROR,
    payload = Json.encodeToString(ErrorPayload(code = code)),
)
