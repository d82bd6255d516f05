/*
 * Helper for building feature route maps.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

/**
 * Maps every given type to the same handler. Repeated types collapse to one key, and passing no
 * types yields an empty map.
 */
fun routesFor(
    vararg types: MessageType,
    handler: suspend (String, ClientEnvelope) -> ServerEnvelope,
): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> = types.associateWith { handler }
