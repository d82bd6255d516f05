/*
 * Pushes new private messages to the connected devices of both parties. The send service hands over
 * one view of the message per device, each with the key wrap that device can open, and every view
 * goes only to its own device as a PRIVATE_MESSAGE envelope. The session registry also answers
 * which devices of a set of users are connected.
 */
package de.alralio.apptransport.protocol.privatemessaging

import de.alralio.application.privatemessaging.PrivateMessageSessionsInterface
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.domain.messaging.PrivateMessageForDevice
import de.alralio.domain.player.UserId
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TransportPrivateMessageSessions(
    private val sessions: TransportSessionRegistry,
    private val json: Json = Json.Default,
) : PrivateMessageSessionsInterface {
    /**
     * views is keyed by device id. The excluded connection is the sender's own, which already gets
     * the message as the reply to its request.
     */
    override suspend fun publish(
        views: Map<String, PrivateMessageForDevice>,
        senderUsername: String,
        recipientUsername: String,
        excludingConnectionId: String?,
    ) {
        views.forEach { (deviceId, view) ->
            sessions.sendToDevice(
                deviceId,
                ServerEnvelope(
                    2,
                    null,
                    type = MessageType.PRIVATE_MESSAGE,
                    payload = json.encodeToString(view.toPayload(senderUsername, recipientUsername)),
                ),
                excludingConnectionId,
            )
        }
    }

    override fun connectedDeviceIds(userIds: Set<UserId>): Set<String> = sessions.connectedDeviceIds(userIds)
}
