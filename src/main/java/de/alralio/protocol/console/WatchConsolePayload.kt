/*
 * Serializable payload whose two optional fields both default to null when omitted.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
data class WatchConsolePayload(
    val streamId: String? = null,
    val afterSequence: Long? = null,
)
