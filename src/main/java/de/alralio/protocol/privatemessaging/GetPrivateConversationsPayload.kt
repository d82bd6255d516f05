/*
 * Paging request for private conversations; defaults are no cursor, fifty items and locked history
 * excluded.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class GetPrivateConversationsPayload(
    val cursor: String? = null,
    val limit: Int = 50,
    val includeLockedHistory: Boolean = false
)
