/*
 * Handles a client's reply to a join notification. It first checks that the connection belongs to
 * an approved device, then decodes the request and passes the device's user, the event id and the
 * answer name to the service. The answer the service returns is sent back to the client. Every
 * outcome, success or error, is wrapped in a server envelope that carries the request's id.
 */
package de.alralio.apptransport.protocol.notifications

import de.alralio.application.notifications.joinreply.JoinNotificationReplyRejected
import de.alralio.application.notifications.joinreply.JoinNotificationReplyService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.notifications.JoinNotificationAnswer
import de.alralio.protocol.notifications.JoinNotificationRespondedPayload
import de.alralio.protocol.notifications.RespondToJoinNotificationPayload

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class JoinNotificationReplyProtocolHandler(
    private val service: JoinNotificationReplyService,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // A null result from the guard means the connection is not an approved device, so an
        // UNAUTHENTICATED error goes back before the payload is even decoded.
        val device = access.requireApprovedDevice(connectionId, message)
            ?: return message.response(MessageType.ERROR, ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED))
        // Decoding errors are not caught here, so a malformed payload propagates to whoever called
        // handle.
        val payload = json.decodeFromString<RespondToJoinNotificationPayload>(message.payload)
        val response = try {
            // The answer travels as its enum name, and the returned string is turned back into a
            // JoinNotificationAnswer with valueOf below, so it must exactly match a constant name.
            service.respond(device.userId, payload.eventId, payload.answer.name)
        } catch (rejected: JoinNotificationReplyRejected) {
            // A rejection from the service becomes an ERROR envelope carrying the service's own
            // error code.
            return message.response(MessageType.ERROR, ErrorPayload(rejected.code))
        }
        return try {
            message.response(
                MessageType.JOIN_NOTIFICATION_RESPONDED,
                JoinNotificationRespondedPayload(
                    eventId = payload.eventId,
                    answer = JoinNotificationAnswer.valueOf(response),
                ),
            )
        } catch (rejected: JoinNotificationReplyRejected) {
            message.response(MessageType.ERROR, ErrorPayload(rejected.code))
        }
    }

    /**
     * Every reply is stamped with protocol version 2 and echoes the request's requestId, and its
     * payload is serialized with the injected Json.
     */
    private inline fun <reified T : Any> ClientEnvelope.response(type: MessageType, payload: T): ServerEnvelope =
        ServerEnvelope(protocolVersion = 2, requestId = requestId, type = type, payload = json.encodeToString(payload))
}
