package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

/**
 * List of message key grants.
 */
@Serializable
data class UserMessageKeyGrantsPayload(
    val grants: List<UserMessageKeyGrantPayload>,
)
