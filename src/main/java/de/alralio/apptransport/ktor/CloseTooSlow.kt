/*
 * Closes the session with TRY_AGAIN_LATER, telling the client it fell behind and may reconnect
 * later.
 */
package de.alralio.apptransport.ktor

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close

internal suspend fun DefaultWebSocketServerSession.closeTooSlow() {
    close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Client is too slow."))
}
