/*
 * Encodes a server envelope as JSON text and sends it over the session as one text frame.
 */
package de.alralio.apptransport.ktor

import de.alralio.protocol.ServerEnvelope
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.serialization.serializer

internal suspend fun DefaultWebSocketServerSession.sendServerEnvelope(handler: KtorWebSocketConnectionHandler, envelope: ServerEnvelope) {
    // The serializer is looked up in the handler's module, so its registrations apply.
    val serializer = handler.json.serializersModule.serializer<ServerEnvelope>()
    val text = handler.json.encodeToString(serializer, envelope)
    send(Frame.Text(text))
}
