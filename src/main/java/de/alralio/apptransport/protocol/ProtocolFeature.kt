/*
 * Declares a pluggable protocol feature that contributes message-type routes and may react to
 * disconnects.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

/**
 * Ein Protokoll-Feature liefert höchstens eine feste Handler-Implementierung pro MessageType.
 */
abstract class ProtocolFeature {
    /**
     * Built from the shared context; each returned entry maps one message type to the suspend
     * handler that answers it.
     */
    internal abstract fun routes(
        context: ProtocolFeatureContext,
    ): Map<MessageType, ProtocolRoute>

    internal open fun onDisconnected(connectionId: String) = Unit
}
