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
fun <Reply : ServerEnvelope?> routesFor(
    vararg types: MessageType,
    handler: suspend (String, ClientEnvelope) -> Reply,
): Map<MessageType, suspend (String, ClientEnvelope) -> Reply> = types.associateWith { handler }
