/*
 * Handles a device's answer to a death notification. It rejects unapproved connections, decodes
 * the request, and passes the answer to the reply service. It then returns either a confirmation
 * or an error envelope that carries the client's request id.
 */
package de.alralio.apptransport.protocol.notifications

import de.alralio.application.notifications.deathreply.DeathNotificationReplyRejected
import de.alralio.application.notifications.deathreply.DeathNotificationReplyService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.notifications.DeathNotificationAnswer
import de.alralio.protocol.notifications.DeathNotificationRespondedPayload
import de.alralio.protocol.notifications.RespondToDeathNotificationPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class DeathNotificationReplyProtocolHandler(
    private val service: DeathNotificationReplyService,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // A null result means the device is not approved, so it gets an UNAUTHENTICATED error and
        // the payload is never decoded.
        val approved = access.requireApprovedDevice(connectionId, message)
            ?: return response(message, MessageType.ERROR, ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED))

        // Decoding sits outside the try block, so a malformed payload throws to the caller instead
        // of producing an error envelope.
        val payload = json.decodeFromString<RespondToDeathNotificationPayload>(message.payload)
        return try {
            // The answer enum travels to the service as its constant name. The reply's answer is
            // mapped back with valueOf, which throws unless the service returns an existing
            // DeathNotificationAnswer name.
            val reply = service.respond(
                approved.userId,
                payload.eventId,
                payload.answer.name,
                payload.phraseIndex,
            )
            // The eventId echoes the request, while the answer and phraseIndex come from the
            // service's reply.
            response(
                message,
                MessageType.DEATH_NOTIFICATION_RESPONDED,
                DeathNotificationRespondedPayload(
                    eventId = payload.eventId,
                    answer = DeathNotificationAnswer.valueOf(reply.answer),
                    phraseIndex = reply.phraseIndex,
                ),
            )
        } catch (error: DeathNotificationReplyRejected) {
            // Only DeathNotificationReplyRejected becomes an error envelope, and its code is
            // forwarded unchanged.
            response(message, MessageType.ERROR, ErrorPayload(error.code))
        }
    }

    /**
     * The function is reified so encodeToString can resolve the serializer of each concrete
     * payload type. Copying requestId lets the client match the reply to its request.
     */
    private inline fun <reified T> response(message: ClientEnvelope, type: MessageType, payload: T): ServerEnvelope =
        ServerEnvelope(2, message.requestId, type, json.encodeToString(payload))
}
