/*
 * Waits for the next incoming frame and throws once the incoming channel is closed.
 */
package de.alralio.apptransport.ktor

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame

internal suspend fun DefaultWebSocketServerSession.receiveFrame(): Frame {
    return incoming.receive()
}
