/*
 * Bundles the shared registry, access guard, response helper and Json that features use to build
 * their routes.
 */
package de.alralio.apptransport.protocol

import de.alralio.apptransport.connection.TransportSessionRegistry
import kotlinx.serialization.json.Json

internal class ProtocolFeatureContext(
    val sessions: TransportSessionRegistry,
    val access: ProtocolAccessGuard,
    val responses: ProtocolResponses,
    val json: Json,
)
