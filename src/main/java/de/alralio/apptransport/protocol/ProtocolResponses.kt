/*
 * Builds server envelopes for replies and errors, serializing each payload to a JSON string with
 * the shared Json instance and passing the same leading value 2 to every envelope.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.WireErrorCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class ProtocolResponses(
    @JvmField val json: Json,
) {
    /**
     * Reified, so the serializer is looked up in the module from Payload's static type; the
     * request id is carried back unchanged.
     */
    inline fun <reified Payload> response(
        requestId: String,
        type: MessageType,
        payload: Payload,
    ): ServerEnvelope = ServerEnvelope(
        2,
        requestId = requestId,
        type = type,
        payload = json.encodeToString(json.serializersModule.serializer<Payload>(), payload),
    )

    /**
     * The retry time stays null unless the caller supplies one, and is serialized inside
     * ErrorPayload together with the code string.
     */
    fun error(
        requestId: String,
        code: String,
        retryAtEpochMillis: Long? = null,
    ): ServerEnvelope = ServerEnvelope(
        2,
        requestId = requestId,
        type = MessageType.ERROR,
        payload = json.encodeToString(
            json.serializersModule.serializer<ErrorPayload>(),
            ErrorPayload(code, retryAtEpochMillis),
        ),
    )

    /**
     * Delegates to the string overload using the enum's wireCode.
     */
    fun error(
        requestId: String,
        code: WireErrorCode,
        retryAtEpochMillis: Long? = null,
    ): ServerEnvelope = error(
        requestId = requestId,
        code = code.wireCode,
        retryAtEpochMillis = retryAtEpochMillis,
    )
}
