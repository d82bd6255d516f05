/*
 * Defines the frame-handler contract: one response envelope per client envelope, per connection
 * id.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ServerEnvelope

/**
 * Verarbeitet einen Client-Envelope-Frame.
 */
interface ClientMessageHandlerInterface {
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope

    /**
     * The default does nothing, so handlers without per-connection state need not override it.
     */
    fun onDisconnected(connectionId: String) = Unit
}
