/*
 * Serializable page of conversation summaries, with a nullable nextCursor and hasMore flag for
 * paging.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class PrivateConversationsPagePayload(
    val conversations: List<PrivateConversationPayload>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
