/*
 * Handles the handshake. A HELLO frame at protocol version 2 is answered with a HELLO_ACK naming
 * this server and its installation id, and every other frame gets an error envelope built by
 * protocolError.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.HelloAckPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import kotlinx.serialization.json.Json

class BasicProtocolHandler(
    private val serverName: String,
    private val serverInstallationId: String = "development-server",
    private val json: Json = Json,
) : ClientMessageHandlerInterface {
    override suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // The version is checked before the type, so a HELLO sent as version 1 gets
        // UNSUPPORTED_PROTOCOL_VERSION rather than an acknowledgement.
        if (message.protocolVersion != 2) {
            return protocolError(message.requestId, ProtocolErrorCode.UNSUPPORTED_PROTOCOL_VERSION)
        }

        // Only HELLO is answered here; any other type returns UNSUPPORTED_MESSAGE_TYPE.
        return when (message.type) {
            MessageType.HELLO -> ServerEnvelope(
                protocolVersion = 2,
                requestId = message.requestId,
                type = MessageType.HELLO_ACK,
                payload = json.encodeToString(
                    HelloAckPayload(
                        serverName = serverName,
                        serverInstallationId = serverInstallationId,
                    ),
                ),
            )
            else -> protocolError(message.requestId, ProtocolErrorCode.UNSUPPORTED_MESSAGE_TYPE)
        }
    }
}
