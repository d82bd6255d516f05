/*
 * Paging request for the history with one peer user; the cursor is optional and the limit defaults
 * to fifty.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class GetPrivateMessageHistoryPayload(
    val peerUserId: String,
    val cursor: String? = null,
    val limit: Int = 50
)
