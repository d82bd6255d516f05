/*
 * Serializable body bundling a version, public key and grant uploads, possibly empty.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class RotateUserMessageKeyPayload(
    val version: Int,
    val publicKey: String,
    val grants: List<UserMessageKeyGrantUploadPayload>,
)
