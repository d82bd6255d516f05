/*
 * Serializable wrapper that bundles a list of UserMessageKeyGrantUploadPayload entries into one
 * payload.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class UploadUserMessageKeyGrantsPayload(
    val grants: List<UserMessageKeyGrantUploadPayload>
)
