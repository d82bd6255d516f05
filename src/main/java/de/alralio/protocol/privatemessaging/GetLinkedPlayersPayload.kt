/*
 * Serializable linked-player request; query and cursor default to null, limit to 50.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class GetLinkedPlayersPayload(
    val query: String? = null,
    val cursor: String? = null,
    val limit: Int = 50,
)
