package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

/** A page of private message history. */
@Serializable
data class PrivateMessageHistoryPagePayload(
    val messages: List<PrivateMessagePayload>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val hasLockedHistory: Boolean? = null,
    val sourceDeviceNames: List<String>? = null,
)
